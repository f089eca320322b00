package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Which business rules apply to which templates (eb_ruletemplate_rel: model, bizmodel, rule,
 * template). A released rule applies to the templates whose data set belongs to the rule's
 * business model (eb_bizruleset.bizctrlrange).
 */
public class RuleRelationService {
    static final String RELATION = "eb_ruletemplate_rel";
    static final String RULE = "eb_bizruleset";
    static final String ENABLED = "1";

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /** The released rules of a business model, by id. */
    private Set<Long> enabledRules(Long bizModelId, Collection<Long> onlyThese) {
        QFilter filter = new QFilter("bizctrlrange", "=", bizModelId).and("status", "=", ENABLED);
        if (onlyThese != null) {
            filter.and("id", "in", onlyThese);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query(RULE, "id", filter.toArray())) {
            ids.add(rule.getLong("id"));
        }
        return ids;
    }

    /** The templates of the model whose data set belongs to the business model. */
    private Map<Long, Long> templatesOf(Long modelId, Long bizModelId, Collection<Long> onlyThese) {
        QFilter filter = new QFilter("dataset.businessmodel", "=", bizModelId);
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        if (onlyThese != null) {
            filter.and("id", "in", onlyThese);
        }
        Map<Long, Long> templates = new HashMap<>(16);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,model", filter.toArray())) {
            templates.put(template.getLong("id"), template.getLong("model"));
        }
        return templates;
    }

    /** Replaces the relations of the given templates with those of the given rules. */
    private void relate(Long bizModelId, Map<Long, Long> templates, Set<Long> ruleIds, boolean onlyTheseRules) {
        if (templates.isEmpty()) {
            return;
        }
        QFilter old = new QFilter("template", "in", templates.keySet());
        if (onlyTheseRules) {
            old.and("rule", "in", ruleIds);
        }
        DeleteServiceHelper.delete(RELATION, old.toArray());
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Map.Entry<Long, Long> template : templates.entrySet()) {
            for (Long ruleId : ruleIds) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RELATION);
                row.set("model", template.getValue());
                row.set("bizmodel", bizModelId);
                row.set("rule", ruleId);
                row.set("template", template.getKey());
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Relates the business model's released rules to the given templates of the model. */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, Long bizModelId) {
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }
        relate(bizModelId, templatesOf(modelId, bizModelId, templateIds), enabledRules(bizModelId, null), false);
    }

    /** Relates the given released rules to every template of their business model. */
    public void reassignRuleToTemplateByBizctrlrange(Long bizModelId, Set<Long> ruleIds, boolean async) {
        Runnable work = () -> relate(bizModelId, templatesOf(null, bizModelId, null), enabledRules(bizModelId, ruleIds), true);
        run(work, async);
    }

    /** Relates the business model's released rules to the model's apply templates. */
    public void reassignRuleToApplyTemplate(Long bizModelId, Long modelId, boolean async) {
        Runnable work = () -> {
            Map<Long, Long> templates = new HashMap<>(16);
            for (DynamicObject template : QueryServiceHelper.query("eb_applytemplate", "id,model",
                    new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray())) {
                templates.put(template.getLong("id"), template.getLong("model"));
            }
            relate(bizModelId, templates, enabledRules(bizModelId, null), false);
        };
        run(work, async);
    }

    /** Relates a template to the released rules of its business model. */
    public void bindRuleToTemplate(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,model,dataset.businessmodel",
                new QFilter("id", "=", templateId).toArray());
        if (template == null) {
            return;
        }
        Long bizModelId = template.getLong("dataset.businessmodel");
        Map<Long, Long> templates = new HashMap<>(2);
        templates.put(templateId, template.getLong("model"));
        relate(bizModelId, templates, enabledRules(bizModelId, null), false);
    }

    /** bindRuleToTemplate in the background. */
    public void asycBindRuleToTemplate(Long templateId) {
        run(() -> bindRuleToTemplate(templateId), true);
    }

    /** Rebuilds the relations of every template of the model. */
    public void updateOldData(Long modelId, boolean async) {
        Runnable work = () -> {
            Set<Long> bizModels = new HashSet<>(8);
            for (DynamicObject rule : QueryServiceHelper.query(RULE, "bizctrlrange", new QFilter("model", "=", modelId).toArray())) {
                bizModels.add(rule.getLong("bizctrlrange"));
            }
            for (Long bizModelId : bizModels) {
                relate(bizModelId, templatesOf(modelId, bizModelId, null), enabledRules(bizModelId, null), false);
            }
        };
        run(work, async);
    }

    /** Drops the relations of rules that are no longer released. */
    public void disableRules(Long bizModelId, Set<Long> ruleIds) {
        if (ruleIds != null && !ruleIds.isEmpty()) {
            DeleteServiceHelper.delete(RELATION, new QFilter("bizmodel", "=", bizModelId).and("rule", "in", ruleIds).toArray());
        }
    }

    /** The rules related to any of the templates. */
    public Set<Long> listRuleByTemplateIdSet(Set<Long> templateIds) {
        Set<Long> ruleIds = new LinkedHashSet<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return ruleIds;
        }
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "rule", new QFilter("template", "in", templateIds).toArray())) {
            ruleIds.add(row.getLong("rule"));
        }
        return ruleIds;
    }

    /** Rule id -> the templates of the model it is related to. */
    public Map<Long, Set<Long>> listTemplateIdByRule(Long modelId, Set<Long> ruleIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "rule,template",
                new QFilter("model", "=", modelId).and("rule", "in", ruleIds).toArray())) {
            result.computeIfAbsent(row.getLong("rule"), k -> new LinkedHashSet<>()).add(row.getLong("template"));
        }
        return result;
    }

    /**
     * The rules related to a template, read from the stored relations without resolving period
     * variables; a template assigned to no entity has none.
     */
    public List<Long> getTemplateRelationRuleWithNoVar(Long templateId, Map<Long, Set<String>> assignedEntities) {
        Set<String> entities = assignedEntities == null ? null : assignedEntities.get(templateId);
        if (assignedEntities != null && (entities == null || entities.isEmpty())) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(listRuleByTemplateIdSet(Collections.singleton(templateId)));
    }

    private static void run(Runnable work, boolean async) {
        if (async) {
            CompletableFuture.runAsync(work);
        } else {
            work.run();
        }
    }
}
