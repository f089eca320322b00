/*
 * Loads members of one model dimension from the given member entity as tree nodes, in the same
 * three modes used for admin units. It returns the top two levels, a parent's direct children, or
 * a parent's subtree by long number. getMemberFilters supplies the shared model, dimension,
 * enabled and member-source conditions, and for the account member tree it narrows rows to one
 * dataset. queryExistNumber reuses those filters to report which of a set of numbers already
 * exist. Unlike the admin unit query, no second pass checks whether non-leaf nodes really have
 * children.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

public class MemberQuery extends BaseQuery {

    /**
     * 查询功能维度成员树
     *
     * @param entityNumber 维度编码
     * @param target       是否是新节点
     */
    public TreeNodeData queryMember(Long modelId, Long dimensionId, Long datasetId, String entityNumber, boolean target) {
        // Shorthand for the first load of a tree: with no parent, only levels 1 and 2 are read.
        return queryMember(modelId, dimensionId, datasetId, entityNumber, target, null, false, false, 0);
    }


    /**
     * 查询功能维度成员树
     *
     * @param entityNumber 维度编码
     * @param target       是否是新节点
     */
    public TreeNodeData queryMember(Long modelId, Long dimensionId, Long datasetId, String entityNumber, boolean target, TreeNode parent, boolean hasAll, boolean hasSelfByAll, int level) {
        TreeNodeData treeNodeData = new TreeNodeData();

        QFBuilder builder = new QFBuilder();
        builder.add(getMemberFilters(modelId, dimensionId, datasetId, entityNumber));
        // With no parent, only levels up to 2 are read. hasAll selects a subtree by long number,
        // and otherwise only the parent's direct children are read.
        if (parent == null) {
            builder.add("level", "<=", 2);
        } else {
            if (hasAll) {
                String longNumber = parent.getLongNumber();
                if (StringUtils.isEmpty(longNumber)) {
                    longNumber = (String)TreeNodeUtils.getNodeProperties("longnumber", parent);
                }

                if (hasSelfByAll) {
                    // '!' separates long-number segments, so "A!B!%" matches every descendant of
                    // A!B; the equality part adds A!B itself when hasSelfByAll is set.
                    builder.add(new QFilter("longnumber", "=", longNumber).or("longnumber", "like", longNumber + "!%"));
                } else {
                    builder.add(new QFilter("longnumber", "like", longNumber + "!%"));
                }

                // The cap applies to the absolute level column, and zero or less disables it.
                if (level > 0) {
                    builder.add("level", "<=", level);
                }
            } else {
                builder.add("parent", "=", IDUtils.toLong(parent.getId()));
            }
        }

        ObjectCache cache = new ObjectCache();
        // Members bring their own dseq, and rows come sorted by level, dseq, then number.
        String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber, dseq,level,shownumber,aggoprt,disable";

        // entityNumber names the entity queried, so the same code serves different member trees.
        try (DataSet ds = QueryServiceHelper.queryDataSet("EntitySysImport.getMember", entityNumber, selectFields, builder.toArray(), "level, dseq, number")) {
            if(ds != null){
                if (parent == null) {
                    Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
                    TreeNode root = null;
                    for (Row row : ds) {
                        // target is copied into every node's isNew flag.
                        TreeNode node = this.createTreeNode(row, target, cache);
                        allNodeMap.put(node.getId(), node);
                        // The root is the row with parentid "0"; if several rows have it, the last
                        // one read wins.
                        if ("0".equals(node.getParentid())) {
                            root = node;
                        }
                    }
                    treeNodeData = new TreeNodeData(root, allNodeMap);
                } else {
                    List<TreeNode> children = Lists.newLinkedList();
                    for (Row row : ds) {
                        children.add(this.createTreeNode(row, target, cache));
                    }
                    treeNodeData = new TreeNodeData(children);
                }
            }
        }
        // Stays an empty TreeNodeData if no data set comes back.
        return treeNodeData;
    }

    /**
     * 获取树节点查询过滤条件
     */
    public QFilter[] getMemberFilters(@NotNull Long modelId, @NotNull Long dimensionId, Long datasetId, @NotNull String entityNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.and("dimension", "=", dimensionId);
        builder.and("enable", "=", "1");
        // For the account member tree with a dataset, rows must belong to that dataset or be
        // numbered "Account". The member numbered "Account" is therefore kept even when its
        // dataset differs.
        if ("epm_accountmembertree".equals(entityNumber) && IDUtils.isNotNull(datasetId)) {
            builder.add("dataset", "=", datasetId).or("number", "=", "Account");
        }
        // Members whose source is the analyze-view or cosmic-invisible index are excluded from
        // every query that uses these filters.
        Set<String> exclude = new HashSet<>();
        exclude.add(MemberSourceEnum.ANALYZE_VIEW.getIndex());
        exclude.add(MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        builder.add("membersource", "not in", exclude);
        return builder.toArray();
    }

    public Set<String> queryExistNumber(@NotNull Long modelId, @NotNull Long dimensionId, Long datasetId, @NotNull String entityNumber, Set<String> existNumbers) {
        // Null or empty input returns an empty set without querying.
        if (existNumbers == null || existNumbers.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> _existNumbers = Sets.newLinkedHashSet();
        QFBuilder builder = new QFBuilder();
        builder.add(getMemberFilters(modelId, dimensionId, datasetId, entityNumber));
        // Returns only the input numbers that match a member under the same filters, in query
        // order; e.g. asked for {"A","B"} where only A exists, the result is {"A"}.
        builder.add("number", "in", existNumbers);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNumber", entityNumber, "number", builder.toArray(), null)) {
            if(ds !=null) {
                for (Row row : ds) {
                    _existNumbers.add(row.getString("number"));
                }
            }
        }
        return _existNumbers;
    }
}
