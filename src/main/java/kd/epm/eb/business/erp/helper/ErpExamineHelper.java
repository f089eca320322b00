/*
 * Serves the examine step from eb_examine and eb_member_quote. getGroupIdsByTemplateIds and
 * buildGroupNode build the category tree, and setRowValue fills category names into listed rows.
 * getFormulaDimMemMap and getExamineIds both start from examinesOfTemplates and then read the
 * member references of those examines. The first collects every member the examines use. The
 * second keeps only examines whose references all lie in the selection.
 */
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
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The examine (cross-check) step of a distribution scheme: the examines of the distributed
 * templates (entity eb_examine, with "template" and "category") and their categories
 * (eb_examinecategory).
 */
public class ErpExamineHelper {

    static final String EXAMINE = "eb_examine";
    static final String CATEGORY = "eb_examinecategory";

    private ErpExamineHelper() {
    }

    /** The categories of the examines that check the given templates. */
    public static Set<Long> getGroupIdsByTemplateIds(Long modelId, Long bizModelId, Set<Long> templateIds) {
        // Insertion order plus ordering by examine number lists each category once, at its first
        // examine's position.
        Set<Long> groupIds = new LinkedHashSet<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            // Null or empty templates give an empty set with no query.
            return groupIds;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("template", "in", templateIds);
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "category", new QFilter[]{filter}, "number")) {
            groupIds.add(row.getLong("category"));
        }
        return groupIds;
    }

    /** A tree of the categories below one root node, whose id is the business model's. */
    public static TreeNode buildGroupNode(Long bizModelId, Set<Long> groupIds) {
        String rootId = String.valueOf(bizModelId);
        // The root has an empty parent id; each child's parent is the root, so the tree is one
        // level deep.
        TreeNode root = new TreeNode("", rootId, ResManager.loadKDString("全部", "ErpExamineHelper_0", "epm-eb-business"));
        if (groupIds == null || groupIds.isEmpty()) {
            // With no groups, the root is returned with no children.
            return root;
        }
        for (DynamicObject row : QueryServiceHelper.query(CATEGORY, "id,number,name",
                new QFilter[]{new QFilter("id", "in", groupIds)}, "number")) {
            String id = String.valueOf(row.getLong("id"));
            root.addChild(new TreeNode(rootId, id, row.getString("name")));
        }
        return root;
    }

    /** Fills the category name of each listed examine. */
    public static void setRowValue(Long modelId, DynamicObjectCollection rows) {
        // Null or empty rows are left as they are.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> examineIds = new LinkedHashSet<>(rows.size());
        // Each row must carry an "id" field holding the examine id.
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
            // An examine whose category or name is not found gets null. For example, examine 5 in
            // category 9 named "Sales" gets "Sales".
            row.set("categoryname", names.get(categoryByExamine.get(row.getLong("id"))));
        }
    }

    /**
     * The members the examines of the scheme's templates use (their reference records in
     * eb_member_quote): dimension number to view id to member ids.
     */
    public static Map<String, Map<Long, Set<Long>>> getFormulaDimMemMap(DisSchemeContext context) {
        Map<String, Map<Long, Set<Long>>> result = new HashMap<>(16);
        Long modelId = context.getSchemeBean().getModelId();
        // Passing null for groups leaves out the category condition, so examines of every category
        // count.
        Set<Long> examineIds = examinesOfTemplates(modelId, context.getSelectedTemplateIds(), null);
        if (examineIds.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject quote : QueryServiceHelper.query("eb_member_quote", "dimension,view,memberid",
                new QFilter[]{new QFilter("resourceid", "in", examineIds)})) {
            // A reference whose dimension id is not in the model cache is skipped.
            Dimension dimension = modelCache.getDimension(quote.getLong("dimension"));
            if (dimension != null) {
                // The same member quoted by several examines is stored once in its view's set.
                result.computeIfAbsent(dimension.getNumber(), k -> new HashMap<>(4))
                        .computeIfAbsent(quote.getLong("view"), k -> new LinkedHashSet<>()).add(quote.getLong("memberid"));
            }
        }
        return result;
    }

    /**
     * The examines of the groups that check the templates and use only members the scheme
     * distributes (dimension number to view id to members).
     */
    public static Set<Long> getExamineIds(Long modelId, Set<Long> groupIds, Set<Long> templateIds, Map<String, Map<Long, Set<Member>>> selected) {
        Set<Long> candidates = examinesOfTemplates(modelId, templateIds, groupIds);
        if (candidates.isEmpty()) {
            return candidates;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> refused = new LinkedHashSet<>();
        // An examine is refused as soon as any one of its references is not selected. Examines
        // with no references are never refused, so they stay.
        for (DynamicObject quote : QueryServiceHelper.query("eb_member_quote", "resourceid,dimension,view,memberid",
                new QFilter[]{new QFilter("resourceid", "in", candidates)})) {
            Dimension dimension = modelCache.getDimension(quote.getLong("dimension"));
            // An unknown dimension, or a null selection, counts as not found and refuses the
            // examine.
            Map<Long, Set<Member>> views = dimension == null || selected == null ? null : selected.get(dimension.getNumber());
            Set<Member> members = views == null ? null : views.get(quote.getLong("view"));
            // For example, if examine 7 quotes members 101 and 102 in view 3 of "Entity" and only
            // 101 is selected there, examine 7 is refused.
            boolean found = members != null && members.stream().anyMatch(m -> m.getId() == quote.getLong("memberid"));
            if (!found) {
                refused.add(quote.getLong("resourceid"));
            }
        }
        candidates.removeAll(refused);
        // Returns the candidate set built above, after the refused examines are removed.
        return candidates;
    }

    /**
     * Shared lookup of the examine ids for the given model and templates.
     */
    private static Set<Long> examinesOfTemplates(Long modelId, Set<Long> templateIds, Set<Long> groupIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("template", "in", templateIds);
        // Null or empty groups mean no category condition is added.
        if (groupIds != null && !groupIds.isEmpty()) {
            filter.and("category", "in", groupIds);
        }
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
