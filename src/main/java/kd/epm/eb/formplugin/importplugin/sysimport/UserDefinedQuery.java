/*
 * Loads the group records of a user-defined import source as tree nodes, but only under a given
 * parent. The source enum names the group entity to query, and whether it is the assistant source
 * decides if an isleaf column is selected and if nodes can expand. Rows sorted by number become
 * nodes through the overriding createTreeNode and are returned as a flat children list. Without a
 * parent, the result carries no root, map or children.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class UserDefinedQuery extends BaseQuery {

    public TreeNodeData queryBaseData(
            DefinedImpSourceEnum sourceEnum,
            TreeNode parent,
            boolean hasAll,
            boolean hasSelfByAll,
            int level) {

    	TreeNodeData treeNodeData = new TreeNodeData();
    	
    	// A null source or one without a group entity gives an empty result without querying.
    	if(sourceEnum==null || StringUtils.isEmpty(sourceEnum.getGroupEntityNum())) {
    		return treeNodeData;
    	}

        QFBuilder builder = new QFBuilder();

        if (parent != null) {
            // The parent id must be numeric, or Long.parseLong throws NumberFormatException.
            builder.add("parent.id", "=", Long.parseLong(parent.getId()));
        }
        String selectFields = "id,name,number,parent";

        // The assistant source has no isleaf column to select, so its nodes are built without a
        // children list and always show as leaves.
        boolean hasAssistant = DefinedImpSourceEnum.assistant.getEntityNum().equals(sourceEnum.getEntityNum());
        if(!hasAssistant){
            selectFields += ",isleaf";
        }

        ObjectCache cache = new ObjectCache();

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "query.ExpenseItem",
                sourceEnum.getGroupEntityNum(),
                selectFields,
                builder.toArrays(),
                "number")) {
            if (ds != null) {
                if (parent != null) {
                    List<TreeNode> children = Lists.newLinkedList();
                    for (Row row : ds) {
                        TreeNode node = createTreeNode(row, hasAssistant, cache);
                        children.add(node);
                    }
                    treeNodeData = new TreeNodeData(children);
                } else {
                	Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
                }
            }
        }
        
        return treeNodeData;
    }

    @Override
    protected TreeNode createTreeNode(Row row, boolean hasAssistant, @NotNull ObjectCache cache) {
        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("number") + ' ' + row.getString("name"));
        // A missing parent becomes "0", the same value PurchaseUnitQuery treats as the root
        // marker.
        node.setParentid(row.getString("parent") != null ? row.getString("parent") : "0");
        Map<String, String> data = new HashMap<>();
        // Every node is marked isNew "1" and carries its id, name and number for whoever reads the
        // node data.
        data.put("isNew", "1");
        data.put("id", row.getString("id"));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        node.setData(data);
        if (!hasAssistant) {
        	// A node gets an empty children list, and so shows as expandable, when isleaf is false
        	// or "0"; a leaf row gets no list.
        	if (!row.getBoolean("isleaf") || "0".equals(row.getString("isleaf"))) {
        		node.setChildren(new ArrayList<>());
        	}
        }
        return node;
    }

}
