/*
 * Loads the members of one dimension view from eb_viewmember as tree nodes: either the first two
 * levels, or the descendants or direct children of a given parent. The main overload combines the
 * shared filters from getViewMemberFilters with a scope condition and turns each row into a node
 * through createTreeNode. A second query then clears the children marker on nodes that turn out to
 * have no matching child rows. queryExistNumber uses the same base filters to report which of the
 * given numbers already exist in a chosen entity.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 视图成员
 *
 */
public class ViewMemberQuery extends BaseQuery{


    /**
     * Turns the numeric view id into its string form and hands off to the string overload.
     */
    public TreeNodeData queryViewMember(Long modelId, Long dimensionId, @NotNull Long viewType
            , boolean target
    ){
        return queryViewMember(modelId, dimensionId, viewType.toString(), target);
    }

    public TreeNodeData queryViewMember(Long modelId, Long dimensionId, String viewType
            , boolean target){
        // Passing a null parent makes the main overload load the top two levels.
        return queryViewMember(modelId, dimensionId, viewType, target, null, false, false, 0);
    }

    /**
     * Returns an empty TreeNodeData when viewType is empty. With no parent, the result holds the
     * root and a map of every loaded node by id. With a parent, it holds a flat list of the
     * matched nodes. The parent-related flags are read only when parent is non-null, and level is
     * read only when hasAll is true.
     */
    public TreeNodeData queryViewMember(Long modelId, Long dimensionId, String viewType
            , boolean target
            , TreeNode parent // 父节点
            , boolean hasAll // 是否全部
            , boolean hasSelfByAll // 全部时是否包含自身
            , int level // 深度
    ){
        TreeNodeData treeNodeData = new TreeNodeData();
        if (StringUtils.isNotEmpty(viewType)) {
            // A non-numeric viewType makes parseLong throw NumberFormatException.
            Long viewId = Long.parseLong(viewType);
            QFBuilder builder = new QFBuilder();
            builder.add(getViewMemberFilters(modelId, dimensionId, viewId));

            if (parent == null) { // 无父节点，加载两层
                builder.add("level", "<=", 2);
            } else if (hasAll) { // 包含子节点
                // When the node's own long number is empty, it falls back to the longnumber
                // property stored on the node.
                String longNumber = parent.getLongNumber();
                if (StringUtils.isEmpty(longNumber)) {
                    longNumber = (String) TreeNodeUtils.getNodeProperties("longnumber", parent);
                }
                if (hasSelfByAll) { // 自身＋子节点
                    // Descendant long numbers extend the parent's with "!", so for parent "A!B"
                    // the like pattern "A!B!%" matches "A!B!C" and "A!B!C!D". The "=" branch adds
                    // the parent row itself.
                    builder.add(new QFilter("longnumber", "=", longNumber)
                            .or("longnumber", QCP.like, longNumber + "!%"));
                } else { // 子节点
                    builder.add(new QFilter("longnumber", QCP.like, longNumber + "!%"));
                }
                // Compares against the stored level column, not the distance from the parent, so
                // level 3 keeps only members whose own level is at most 3, wherever the parent
                // sits.
                if (level > 0) { // 深度
                    builder.add("level", "<=", level);
                }
            } else { // 只包含直接子节点
                // The tree node id is converted with IDUtils.toLong so it can match the numeric
                // parent column.
                builder.add("parent", QCP.equals, IDUtils.toLong(parent.getId()));
            }

            // One cache instance is shared by every createTreeNode call in this load.
            ObjectCache cache = new ObjectCache();
            // Collects nodes that createTreeNode gave a non-null children list, keyed by numeric
            // id, so the follow-up query can check whether they really have children.
            Map<Long, TreeNode> parentNodes = Maps.newLinkedHashMap();
            String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber,"
                    + " dseq,level,shownumber,memberid,aggoprt,disable,isoffsetentry,refview";
            try(DataSet ds = QueryServiceHelper.queryDataSet("viewMember.getViewMember", "eb_viewmember"
                    , selectFields, builder.toArray(), "level,dseq,number")){
                if (ds != null) {
                    TreeNode root = null;
                    if (parent == null) { // 第一层
                        Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
                        for (Row row : ds) {
                            TreeNode node = createTreeNode(row, target, viewId, cache);
                            allNodeMap.put(node.getId(), node);
                            // The root is the node whose parent id is "0". If several rows match,
                            // the last one wins, and if none match the root stays null.
                            if ("0".equals(node.getParentid())) {
                                root = node;
                            }
                            if (node.getChildren() != null) {
                                parentNodes.put(IDUtils.toLong(node.getId()), node);
                            }
                        }

                        treeNodeData = new TreeNodeData(root, allNodeMap);

                    } else { // 第二层及以下
                        List<TreeNode> children = Lists.newLinkedList();
                        for (Row row : ds) {
                            TreeNode node = createTreeNode(row, target, viewId, cache);
                            children.add(node);
                            if (node.getChildren() != null) {
                                parentNodes.put(IDUtils.toLong(node.getId()), node);
                            }
                        }
                        treeNodeData = new TreeNodeData(children);
                    }
                }
            }

            // 清除实际没有子节点的父节点的子节点标记
            if (!parentNodes.isEmpty()) {
                // The builder is reused, so it is cleared first; otherwise the scope conditions
                // from the first query would also limit the child lookup.
                builder.clear();
                builder.add(getViewMemberFilters(modelId, dimensionId, viewId));
                // Each parent value returned shows that this candidate has at least one child that
                // passes the same base filters.
                builder.add("parent", QCP.in, parentNodes.keySet());

                Set<Long> existParentIds = Sets.newLinkedHashSet();
                try(DataSet ds = QueryServiceHelper.queryDataSet("viewMember.parent"
                        , "eb_viewmember", "parent", builder.toArray(), null)){
                    if (ds != null) {
                        for (Row row : ds) {
                            existParentIds.add(row.getLong("parent"));
                        }
                    }
                }
                for (Map.Entry<Long, TreeNode> entry : parentNodes.entrySet()) {
                    if (!existParentIds.contains(entry.getKey())) {
                        // Candidates with no such child lose their children list.
                        entry.getValue().setChildren(null);
                    }
                }
            }
        }

        return treeNodeData;
    }

    /**
     * The base conditions shared by both queries: same model, view and dimension; showself true;
     * and membersource other than COSMIC_INVISIBLE.
     */
    public QFilter[] getViewMemberFilters(@NotNull Long modelId, @NotNull Long dimensionId
            , @NotNull Long viewId){
        QFBuilder builder = new QFBuilder();
        builder.add("model", QCP.equals, modelId);
        builder.add("view", QCP.equals, viewId);
        builder.and("dimension", QCP.equals, dimensionId);
        builder.add("showself", QCP.equals, true);
        builder.add("membersource", QCP.not_equals, ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        return builder.toArray();
    }

    /**
     * 获取已存在的成员编码
     */
    public Set<String> queryExistNumber(@NotNull Long modelId, @NotNull Long dimensionId,
                                        @NotNull Long viewId, @NotNull String entityNumber, Set<String> existNumbers){
        // A null or empty input returns an immutable empty set and runs no query.
        if (existNumbers != null && !existNumbers.isEmpty()) {
            Set<String> _existNumbers = Sets.newLinkedHashSet();
            QFBuilder builder = new QFBuilder();
            builder.add(getViewMemberFilters(modelId, dimensionId, viewId));
            builder.add("number", QCP.in, existNumbers);

            // entityNumber picks the entity to query, but the base filters still refer to model,
            // view, dimension, showself and membersource, so that entity must have those fields.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNumber", entityNumber
                    , "number", builder.toArray(), null)){
                if (ds != null) {
                    for (Row row : ds) {
                        _existNumbers.add(row.getString("number"));
                    }
                }
            }
            // Contains only the requested numbers found by the query, in row order.
            return _existNumbers;

        }
        return Collections.emptySet();
    }

}
