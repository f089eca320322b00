/*
 * Shared helpers for the import queries. They turn query rows into TreeNodes whose data map
 * mirrors the node fields, and an overload adds view fields when a view id is given.
 * reBuilderParent relinks nodes by their dotted numbers after the map is built. getCompressParams
 * picks one of the property-name arrays by dimension number, and subclasses such as AccountQuery
 * override it.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.CompressParams;

import org.jetbrains.annotations.NotNull;

public class BaseQuery {

    /**
     * The row must supply id, number, name, parentid, longnumber, isleaf, dseq and level. These
     * values go both onto the node and into a fresh data map.
     */
    protected TreeNode createTreeNode(Row row, boolean target, @NotNull ObjectCache cache) {
        TreeNode node = new TreeNode();
        node.setId(cache.valueOf(row.getString("id")));
        // For example, number 1001 and name Cash give the text "1001 Cash".
        node.setText(row.getString("number") + " " + row.getString("name"));
        node.setParentid(cache.valueOf(row.getString("parentid")));
        node.setLongNumber(row.getString("longnumber"));
        node.setLeaf(row.getBoolean("isleaf"));
        // Only non-leaf nodes get an empty children list, ready for children to be added.
        if (!node.isLeaf()) {
            node.setChildren(new ArrayList<>());
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", cache.valueOf(node.getId()));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        // The data parentid copies the node's parent, so any later re-parenting must update both,
        // as createAccountTreeNode and reBuilderParent do.
        data.put("parentid", node.getParentid());
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", node.getLongNumber());
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        // isNew is "1" when target is true and "0" otherwise.
        data.put("isNew", target ? "1" : "0");
        node.setData(data);
        return node;
    }

    /**
     * 创建树节点
     *
     * @param target 是否是新节点
     */
    @SuppressWarnings("unchecked")
    protected TreeNode createTreeNode(Row row, boolean target, Long viewId, ObjectCache cache) {
        TreeNode node = this.createTreeNode(row, target, cache);
        // With no view id per IDUtils, the result is the same as from the three-argument method.
        if (IDUtils.isNotNull(viewId)) {
            Map<String, Object> data = (Map<String, Object>) node.getData();
            data.put("view", viewId);
            data.put("shownumber", row.getString("shownumber"));
            data.put("memberid", cache.valueOf(row.getLong("memberid")));
            data.put("aggoprt", row.getString("aggoprt"));
            data.put("disable", row.getBoolean("disable"));
            data.put("isoffsetentry", row.getBoolean("isoffsetentry"));
            Long refViewId = row.getLong("refview");
            // refview is written only when the row has one, so the key can be absent.
            if (IDUtils.isNotNull(refViewId)) {
                data.put("refview", cache.valueOf(refViewId));
            }

        }
        return node;
    }

    /**
     * nodeMap is keyed by dotted number. Keys without a dot, and nodes whose parent number is not
     * in the map, keep their parent. For example, "1001.01.02" is linked to the node stored under
     * "1001.01".
     */
    protected void reBuilderParent(Map<String, TreeNode> nodeMap) {
        if (CollectionUtils.isEmpty(nodeMap)) {
            return;
        }
        // One builder serves all entries, because getParentNumber clears it on each call.
        StringBuilder number = new StringBuilder();
        for (Map.Entry<String, TreeNode> _node : nodeMap.entrySet()) {
            if (_node.getKey().contains(".")) {
                String parentNumber = getParentNumber(_node.getKey(), number);
                TreeNode parent = nodeMap.get(parentNumber);
                if (parent != null) {
                    _node.getValue().setParentid(parent.getId());
                    // 刷新节点数据中的父节点值
                    TreeNodeUtils.writeProperties("parentid",parent.getId(),_node.getValue());
                }
            }
        }
    }

    private String getParentNumber(String nodeNumber, StringBuilder number) {
        number.setLength(0);
        String[] numbers = nodeNumber.split("\\.");
        int length;
        // String.split drops trailing empty strings, so "A.B." splits into A and B, and both are
        // kept. "A.B.C" drops its last segment instead. Both give "A.B".
        if (nodeNumber.charAt(nodeNumber.length() - 1) == '.') {
            length = numbers.length;
        } else {
            length = numbers.length - 1;
        }
        for (int i = 0; i < length; i++) {
            number.append(numbers[i]).append(".");
        }
        // This removes the final appended dot. When no segment was kept, the result stays empty.
        if (number.length() > 0) {
            number.setLength(number.length() - 1);
        }
        return number.toString();
    }

    /**
     * These are the property names passed to CompressParams.asDefault. ORG_PROPERTIES adds
     * isoffsetentry. ACCT_PROPERTIES adds accounttype and isType and leaves out memberid, view and
     * refview.
     */
    public static final String[] PROPERTIES = new String[]{
            "id", "longnumber", "name", "number", "shownumber", "parentid", "level",
            "dseq", "isleaf", "aggoprt", "memberid", "disable", "view", "refview", "isNew"
    };

    public static final String[] ORG_PROPERTIES = new String[]{
            "id", "longnumber", "name", "number", "shownumber", "parentid", "level",
            "dseq", "isleaf", "aggoprt", "memberid", "disable", "isoffsetentry", "view", "refview", "isNew"
    };

    public static final String[] ACCT_PROPERTIES = new String[]{
            "id", "longnumber", "name", "number", "shownumber", "parentid", "level",
            "dseq", "isleaf", "accounttype", "aggoprt", "disable", "isNew", "isType"
    };

    /**
     * Every asDefault call here passes this array as its second argument.
     */
    public static final String[] COMPRESS_PROPERTIES = new String[]{
            "id", "memberid", "parentid"
    };

    public CompressParams getCompressParams(String dimensionNumber) {
        // Only the "Entity" dimension gets ORG_PROPERTIES, the list that includes isoffsetentry.
        if (StringUtils.equals("Entity", dimensionNumber)) {
            return CompressParams.asDefault(ORG_PROPERTIES, COMPRESS_PROPERTIES);
        }
        return CompressParams.asDefault(PROPERTIES, COMPRESS_PROPERTIES);
    }
}
