package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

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

    /** The templates the rule is related to. */
    public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
        Set<Long> templates = listTemplateIdByRule(ruleDto.getModelId(), Collections.singleton(ruleDto.getId())).get(ruleDto.getId());
        return templates == null ? new LinkedHashSet<>() : templates;
    }

    /**
     * Copies of the rules whose right terms name every dimension of the left side: a dimension a
     * term leaves open (the wildcard, the current member) takes the left side's members.
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        List<RuleDto> copies = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            RuleDto copy = new RuleDto(rule.getId(), rule.getNumber(), rule.getName());
            copy.setModelId(rule.getModelId());
            copy.setBizCtrlRangeId(rule.getBizCtrlRangeId());
            copy.setDataSetId(rule.getDataSetId());
            copy.setFormulaString(rule.getFormulaString());
            copy.setStatus(rule.getStatus());
            copy.setMainDimensionId(rule.getMainDimensionId());
            copy.setLeafFeature(rule.getLeafFeature());
            copy.setNewLeafFeature(rule.getNewLeafFeature());
            copy.setUseScope(rule.getUseScope());
            copy.getLeftMembers().putAll(rule.getLeftMembers());
            copy.getOffsetMap().putAll(rule.getOffsetMap());
            copy.getViewMap().putAll(rule.getViewMap());
            copy.getRuleRightItemDto().addAll(rule.getRuleRightItemDto());
            for (Map.Entry<String, Map<String, Set<String>>> term : rule.getRightMembers().entrySet()) {
                Map<String, Set<String>> members = new LinkedHashMap<>(term.getValue());
                rule.getLeftMembers().forEach((dim, left) -> members.putIfAbsent(dim, left));
                copy.getRightMembers().put(term.getKey(), members);
            }
            copies.add(copy);
        }
        return copies;
    }

    /**
     * After dimensions were added to a data set, the scope of each rule of the model on the data
     * set's business model that has no condition on one of them takes its none member (only the
     * member itself).
     */
    public void addDimensionNoneMember2UseScope(Long modelId, Long dataSetId, Collection<String> dimNumbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObject dataSet = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", dataSetId).toArray());
        if (dataSet == null) {
            return;
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE, "id,usescope", new QFilter("model", "=", modelId)
                .and("bizctrlrange", "=", dataSet.getLong("businessmodel")).toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject rule : rules) {
            List<FormulaCondition> conditions = rule.getString("usescope") == null || rule.getString("usescope").isEmpty()
                    ? new ArrayList<>() : JsonUtils.readValue(rule.getString("usescope"), new TypeReference<List<FormulaCondition>>() {});
            Set<String> scoped = new HashSet<>();
            conditions.forEach(condition -> scoped.add(condition.getDimensionNumber()));
            boolean added = false;
            for (String dimNumber : dimNumbers) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                if (dimension == null || scoped.contains(dimNumber) || dimension.getNoneNumber() == null) {
                    continue;
                }
                FormulaCondition condition = new FormulaCondition();
                condition.setDimension(dimension.getId());
                condition.setDimensionNumber(dimNumber);
                List<MemberCondition> members = new ArrayList<>();
                members.add(new MemberCondition(dimension.getNoneNumber(), dimension.getNoneNumber(), dimension.getNoneNumber(), "10"));
                condition.setMemberList(members);
                conditions.add(condition);
                added = true;
            }
            if (added) {
                rule.set("usescope", JsonUtils.getJsonString(conditions));
                changed.add(rule);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The rules of the model are read again (with the dimensions their data sets now have). */
    public void updateRuleDimExternal(Long modelId) {
        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
    }

    /**
     * The members of a rule in the old form (an object: dimension number to its member, or to its
     * member's number) as the list of members of the new form.
     */
    public String changeStr(String oldString) {
        JSONObject old = JSON.parseObject(oldString);
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            Map<String, Object> member = new LinkedHashMap<>();
            if (entry.getValue() instanceof JSONObject) {
                member.putAll((JSONObject) entry.getValue());
            } else {
                member.put("number", entry.getValue());
            }
            member.put("dimNumber", entry.getKey());
            members.add(member);
        }
        return JSON.toJSONString(members);
    }

    private static void run(Runnable work, boolean async) {
        if (async) {
            CompletableFuture.runAsync(work);
        } else {
            work.run();
        }
    }
}
