package kd.epm.eb.business.erp.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The examine (cross-check) step of a distribution scheme: the examines of the distributed
 * templates (entity eb_examine, with "template" and "category") and their categories
 * (eb_examinecategory).
 */
public class ErpExamineHelper {

    static final String EXAMINE = "eb_examine";
    static final String CATEGORY = "eb_examinecategory";
    public static final String ROOT_ID = "root";

    private ErpExamineHelper() {
    }

    /** The categories of the examines that check the given templates. */
    public static Set<Long> getGroupIdsByTemplateIds(Long modelId, Long bizModelId, Set<Long> templateIds) {
        Set<Long> groupIds = new LinkedHashSet<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return groupIds;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("template", "in", templateIds);
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "category", new QFilter[]{filter}, "number")) {
            groupIds.add(row.getLong("category"));
        }
        return groupIds;
    }

    /** A tree of the categories below one root node. */
    public static TreeNode buildGroupNode(Long bizModelId, Set<Long> groupIds) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "ErpExamineHelper_0", "epm-eb-business"));
        if (groupIds == null || groupIds.isEmpty()) {
            return root;
        }
        for (DynamicObject row : QueryServiceHelper.query(CATEGORY, "id,number,name",
                new QFilter[]{new QFilter("id", "in", groupIds)}, "number")) {
            String id = String.valueOf(row.getLong("id"));
            root.addChild(new TreeNode(ROOT_ID, id, row.getString("name")));
        }
        return root;
    }

    /** Fills the category name of each listed examine. */
    public static void setRowValue(Long modelId, DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> examineIds = new LinkedHashSet<>(rows.size());
        rows.forEach(row -> examineIds.add(row.getLong("id")));
        Map<Long, Long> categoryByExamine = new HashMap<>(rows.size());
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "id,category",
                new QFilter[]{new QFilter("id", "in", examineIds)})) {
            categoryByExamine.put(row.getLong("id"), row.getLong("category"));
        }
        Map<Long, String> names = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CATEGORY, "id,name",
                new QFilter[]{new QFilter("id", "in", new LinkedHashSet<>(categoryByExamine.values()))})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        for (DynamicObject row : rows) {
            row.set("categoryname", names.get(categoryByExamine.get(row.getLong("id"))));
        }
    }
}
