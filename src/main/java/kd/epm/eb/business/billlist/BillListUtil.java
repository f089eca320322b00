package kd.epm.eb.business.billlist;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The bills registered for budget control (eb_bill: name, number = the bill's entity, bizapp),
 * as a tree grouped by business application. A bill node keeps its entity number in its data
 * (a map with "number"). Each node's id is its record's id (an application's node the application's),
 * as the pages take a node's id for a bill id.
 */
public class BillListUtil {
    static final String BILL = "eb_bill";
    static final String ROOT_ID = "0";

    /** The tree of registered bills. */
    public TreeNode getUserBillTree() {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("单据", "BillListUtil_0", "epm-eb-business"));
        root.setIsOpened(true);
        Map<String, TreeNode> apps = new LinkedHashMap<>(8);
        for (DynamicObject bill : QueryServiceHelper.query(BILL, "id,name,number,bizapp.id,bizapp.name", new QFilter[0], "bizapp.number,number")) {
            String appId = bill.getString("bizapp.id");
            TreeNode app = apps.computeIfAbsent(appId == null ? "" : appId, k -> {
                TreeNode node = new TreeNode(ROOT_ID, k, bill.getString("bizapp.name"));
                root.addChild(node);
                return node;
            });
            TreeNode node = new TreeNode(app.getId(), bill.getString("id"), bill.getString("name"));
            Map<String, String> data = new HashMap<>(2);
            data.put("number", bill.getString("number"));
            node.setData(data);
            node.setLeaf(true);
            app.addChild(node);
        }
        return root;
    }

    /** The first bill node at or below the node; null when there is none. */
    public static TreeNode getFirstBillNode(TreeNode node) {
        if (node == null) {
            return null;
        }
        if (node.getData() instanceof Map && ((Map<?, ?>) node.getData()).get("number") != null) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = getFirstBillNode(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
