package kd.epm.eb.business.erp.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The rule step of a distribution scheme: the tree of the datasets the distributed rules use.
 */
public class ErpRuleBusinessHelper {

    public static final String ROOT_ID = "root";

    private ErpRuleBusinessHelper() {
    }

    /** A root node with one child per dataset, by number. */
    public static TreeNode buildDatasetNode(Set<Long> datasetIds) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "ErpRuleBusinessHelper_0", "epm-eb-business"));
        if (datasetIds == null || datasetIds.isEmpty()) {
            return root;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name",
                new QFilter[]{new QFilter("id", "in", datasetIds)}, "number")) {
            root.addChild(new TreeNode(ROOT_ID, String.valueOf(row.getLong("id")), row.getString("name")));
        }
        return root;
    }
}
