/*
 * Loads enabled records of the bos_costcenter entity as tree nodes for an import tree. With no
 * parent it returns the top two levels as a rooted tree plus a map of every node by id. With a
 * parent it returns either that parent's direct children or its whole subtree as a flat list.
 * After the main query, a second query checks which expandable nodes really have enabled children,
 * and clears the children list of the rest so they show as leaves. getAllParents climbs parent
 * links through cached loads and returns their numbers root first.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

public class PurchaseUnitQuery extends BaseQuery {

    /**
     * Shortcut for the first load: a null parent means only records at level 1 and 2 are fetched
     * and a rooted tree is returned.
     */
    public TreeNodeData queryPurchase() {
        return queryPurchase(null,false, false, 0);
    }

    /**
     * A null parent gives levels up to 2. hasAll fetches the parent's whole subtree by long-number
     * prefix, hasSelfByAll adds the parent itself, and a positive level caps the depth; without
     * hasAll only direct children by parent id are fetched.
     */
    public TreeNodeData queryPurchase(TreeNode parent, boolean hasAll, boolean hasSelfByAll, int level) {
        TreeNodeData treeNodeData = new TreeNodeData();
        QFBuilder builder = new QFBuilder();
        builder.add(getPurchaseFilters());
        if (parent == null) {
            builder.add("level", "<=", 2);
        } else {
            if (hasAll) {
                String longNumber = parent.getLongNumber();
                if (StringUtils.isEmpty(longNumber)) {
                    // When the node carries no long number, it is read from the node's stored
                    // "longnumber" property instead.
                    longNumber = (String) TreeNodeUtils.getNodeProperties("longnumber", parent);
                }
                if (hasSelfByAll) {
                    // For long number "01.02" this matches "01.02" itself and "01.02.03", but not
                    // "01.020", because the pattern needs the dot.
                    builder.add(new QFilter("longnumber", "=",longNumber).or("longnumber","like",longNumber+".%"));
                }else{
                    builder.add(new QFilter("longnumber", "like",longNumber+".%"));
                }
                if (level > 0) {
                    builder.add("level", "<=", level);
                }
            } else {
                builder.add("parent", "=", IDUtils.toLong(parent.getId()));
            }

        }

        ObjectCache cache = new ObjectCache();

        // Ids of nodes built with a non-null children list, that is, nodes shown as expandable;
        // the query below decides whether they keep it.
        Map<Long, TreeNode> parentNodes = Maps.newLinkedHashMap();

        String selectFields = "id,name,number,parent.id as parentid, isleaf, longnumber, 0 as dseq, level";
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "EntitySysImport.BOS_CostCenter",
                "bos_costcenter",
                selectFields,
                builder.toArray(),
                "longnumber")) {
            if (ds != null) {
                if (parent == null) {
                    Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
                    TreeNode root = null;
                    for (Row row : ds) {
                        TreeNode node = createTreeNode(row, true, cache);
                        allNodeMap.put(node.getId(),node);
                        // The node whose parent id is "0" becomes the root; if several match, the
                        // last one in long-number order wins, and if none match, root stays null.
                        if ("0".equals(node.getParentid())) {
                            root = node;
                        }
                        if (node.getChildren() != null) {
                            parentNodes.put(IDUtils.toLong(node.getId()), node);
                        }
                    }
                    treeNodeData = new TreeNodeData(root, allNodeMap);
                } else {
                    List<TreeNode> children = Lists.newLinkedList();
                    for (Row row : ds) {
                        TreeNode node = createTreeNode(row, true, cache);
                        children.add(node);
                        if (node.getChildren() != null) {
                            parentNodes.put(IDUtils.toLong(node.getId()), node);
                        }
                    }
                    treeNodeData = new TreeNodeData(children);
                }
            }
        }

        // A single batch query replaces one child check per node: it fetches the parent column of
        // enabled records whose parent is any of the expandable ids.
        if (!parentNodes.isEmpty()) {
            builder.clear();
            builder.add(this.getPurchaseFilters());
            builder.add("parent","in",parentNodes.keySet());
            Set<Long> existParentIds = Sets.newLinkedHashSet();
            try (DataSet parentDs = QueryServiceHelper.queryDataSet(
                    "EntitySysImport.BOS_CostCenter.parent",
                    "bos_costcenter",
                    "parent",
                    builder.toArray(),
                    null)) {
                if (parentDs != null) {
                    for (Row row : parentDs) {
                        existParentIds.add(row.getLong("parent"));
                    }
                }
            }
            // Expandable nodes with no enabled child lose their children list, so the tree draws
            // them as leaves instead of empty folders.
            for (Map.Entry<Long, TreeNode> entry : parentNodes.entrySet()) {
                if (!existParentIds.contains(entry.getKey())) {
                    entry.getValue().setChildren(null);
                }
            }
        }

        return treeNodeData;
    }


    /**
     * Both queries apply this filter, so the child check counts only enabled children, the same
     * records the main query would return.
     */
    public QFilter[] getPurchaseFilters() {
        QFBuilder builder = new QFBuilder();
        builder.add("enable", "=", "1");
        return builder.toArray();
    }

    /**
     * A null current gives an empty array. For a chain A > B > C with current C, the result is [A,
     * B, C] when hasSelf is true and [A, B] when it is false, because the list is built upward and
     * then reversed.
     */
    public String[] getAllParents(DynamicObject current, boolean hasSelf) {
        if (current == null) {
            return new String[0];
        }
        List<String> parentNumbers = new ArrayList<>(16);
        if (hasSelf) {
            parentNumbers.add(current.getString("number"));
        }

        DynamicObject parent;
        // Each step loads the parent of the record reached last, and the loop stops once getParent
        // yields null.
        do {
            parent = getParent(current);
            if (parent != null) {
                parentNumbers.add(parent.getString("number"));
                current = parent;
            }
        } while (parent != null);
        Collections.reverse(parentNumbers);
        return parentNumbers.toArray(new String[0]);
    }

    private DynamicObject getParent(DynamicObject current) {
        if (current == null) {
            return null;
        }
        // Only id, number and parent.id are loaded, which is all the next step up needs.
        return BusinessDataServiceHelper.loadSingleFromCache(
                current.getLong("parent.id"),
                "bos_costcenter",
                "id,number,parent.id"
        );
    }
}
