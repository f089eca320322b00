/*
 * Loads admin-organization structure rows for one view type as tree nodes. It returns the top two
 * levels, a parent's direct children, or a parent's whole subtree found by long number. Each row
 * passes through BaseQuery.createTreeNode, and nodes that come back non-leaf are collected by id.
 * A second query then checks which of those ids really have child rows under the same view, enable
 * and freeze filters. The rest have their children list cleared, so they show nothing to expand.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 管理单元/组织单元的查询过滤
 */
public class AdminUnitQuery extends BaseQuery {

    public TreeNodeData queryAdminOrOrgUnit(@NotNull String viewType) {
        // Shorthand for the first load: with no parent, only levels 1 and 2 are fetched.
        return queryAdminOrOrgUnit(viewType, null,false, false, 0);
    }

    /**
     * 查询管理单元树下整表节点 及 按照层级查询组织单元节点
     */
    public TreeNodeData queryAdminOrOrgUnit(@NotNull String viewType, TreeNode parent, boolean hasAll, boolean hasSelfByAll, int level) {
        TreeNodeData treeNodeData = new TreeNodeData();
        QFBuilder builder = new QFBuilder();
        builder.add(getAdminOrOrgUnitFilters(viewType));
        // There are three modes: no parent loads levels up to 2, hasAll loads a subtree by long
        // number, and otherwise only rows whose parent is the given node are loaded.
        if (parent == null) {
            builder.add("level", "<=", 2);
        } else {
            if (hasAll) {
                // When the node field is empty, the long number stored in the node's data is used
                // instead.
                String longNumber = parent.getLongNumber();
                if (StringUtils.isEmpty(longNumber)) {
                    longNumber = (String) TreeNodeUtils.getNodeProperties("longnumber", parent);
                }

                if (hasSelfByAll) {
                    // Long numbers join segments with '!', so "A!B!%" matches descendants such as
                    // "A!B!C" but not a sibling "A!BC"; the equality part adds the parent itself.
                    builder.add(new QFilter("longnumber", "=", longNumber).or("longnumber", "like", longNumber + "!%"));
                } else {
                    builder.add(new QFilter("longnumber", "like", longNumber + "!%"));
                }

                // level is compared with the absolute level column, so it caps depth rather than
                // counting from the parent; zero or less means no cap.
                if (level > 0) {
                    builder.add("level", "<=", level);
                }
            } else {
                // The string id is converted with IDUtils.toLong to match the parent column.
                builder.add("parent", "=", IDUtils.toLong(parent.getId()));
            }
        }

        ObjectCache cache = new ObjectCache();
        Map<Long, TreeNode> parentNodes = Maps.newLinkedHashMap();
        // Org id, name and number fill the node's fields. dseq is fixed at 0, and sorting by long
        // number places parents before their descendants.
        String selectFields = "org.id as id,org.name as name,org.number as number, parent.id as parentid, isleaf, longnumber, 0 as dseq, level";
        try (DataSet ds = QueryServiceHelper.queryDataSet("EntitySysImport.getOrgTreeDataEB", "bos_adminorg_structure", selectFields, builder.toArray(), "longnumber")) {
            if (ds != null) {
                TreeNode root = null;
                if (parent == null) {
                    Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
                    for (Row row : ds) {
                        TreeNode node = this.createTreeNode(row, true, cache);
                        allNodeMap.put(node.getId(), node);
                        // A parentid of "0" marks the root; if several rows have it, the last one
                        // read becomes root.
                        if ("0".equals(node.getParentid())) {
                            root = node;
                        }
                        // A non-null children list means isleaf was false, so such nodes are
                        // checked for real children below.
                        if (node.getChildren() != null) {
                            parentNodes.put(IDUtils.toLong(node.getId()), node);
                        }
                    }
                    treeNodeData = new TreeNodeData(root, allNodeMap);
                } else {
                    List<TreeNode> children = Lists.newLinkedList();
                    for (Row row : ds) {
                        TreeNode node = this.createTreeNode(row, true, cache);
                        children.add(node);
                        if (node.getChildren() != null) {
                            parentNodes.put(IDUtils.toLong(node.getId()), node);
                        }
                    }
                    // For a given parent the result is a flat list, with no root or map.
                    treeNodeData = new TreeNodeData(children);
                }
            }
        }
        //查询层级下级是否有子节点
        if (!parentNodes.isEmpty()) {
            // The builder is rebuilt from the base filters only, dropping the level and
            // long-number limits. This lets children of level-2 nodes be found even though they
            // were never loaded.
            builder.clear();
            builder.add(getAdminOrOrgUnitFilters(viewType));
            builder.add("parent", "in", parentNodes.keySet());
            Set<Long> existParentIds = Sets.newLinkedHashSet();
            try (final DataSet ds = QueryServiceHelper.queryDataSet("EntitySysImport.parent", "bos_adminorg_structure", "parent", builder.toArray(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        existParentIds.add(row.getLong("parent"));
                    }
                }
            }
            for (Map.Entry<Long, TreeNode> entry : parentNodes.entrySet()) {
                if (!existParentIds.contains(entry.getKey())) {
                    // A node flagged non-leaf whose children are all filtered out gets null
                    // children, so it appears as a leaf.
                    entry.getValue().setChildren(null);
                }
            }
        }
        // If the first query returned no data set, this is still the empty TreeNodeData created at
        // the start.
        return treeNodeData;
    }

    public QFilter[] getAdminOrOrgUnitFilters(@NotNull String viewType) {
        QFBuilder builder = new QFBuilder();
        builder.add("view.treetype", "=", viewType);
        builder.add("org.enable", "=", "1");
        // Rows whose isfreeze is 0 or null both count as unfrozen.
        builder.add(new QFilter("isfreeze", "=", "0").or("isfreeze", "is null", null));
        return builder.toArray();
    }
}
