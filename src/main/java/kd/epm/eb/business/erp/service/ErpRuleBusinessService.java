package kd.epm.eb.business.erp.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.util.function.Consumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Business rules (eb_bizruleset) in distributions: which rules a distribution controls, the
 * datasets of rules, and the columns of the rule tables written when rules are received.
 */
public class ErpRuleBusinessService {

    private static final ErpRuleBusinessService INSTANCE = new ErpRuleBusinessService();

    private static final List<String> BIZRULESET_FIELDS = Arrays.asList("fid", "fnumber", "fname", "fmodel", "fbizctrlrangeid",
            "fcreater", "fcreatedate", "fmodifier", "fmodifydate", "fdescription", "fstatus", "fformulastring",
            "fformulastringforparse", "fexecuterange", "fifhasnotparam", "fformulashow", "findex", "fusescope",
            "fmaindimensionid", "fbizmodels", "frulebatch", "fnotleafstoredim", "fperiodoffset", "fruleview");
    private static final List<String> BIZRULESETACC_FIELDS = Arrays.asList("fpkid", "fruleid", "fmemberkey", "fisleft",
            "faggtype", "fperiodshift", "faccountid", "fdimenstionjsonfix");
    private static final List<String> RULEFUNCTION_FIELDS = Arrays.asList("fid", "fruleid", "ffunctiontype", "ffunctionkey",
            "ffunctionshowstr", "ffunctioninfostr");

    public static ErpRuleBusinessService getInstance() {
        return INSTANCE;
    }

    /** Columns of t_eb_bizruleset written for a received rule. */
    public List<String> getEbBizrulesetFieldStringList() {
        return BIZRULESET_FIELDS;
    }

    /** Columns of t_eb_bizruleformulaacc written for a received rule's formula notes. */
    public List<String> getBizrulesetaccFieldStringList() {
        return BIZRULESETACC_FIELDS;
    }

    /** Columns of t_eb_rulefunction written for a received rule's functions. */
    public List<String> getRulefunctionentityFieldStringList() {
        return RULEFUNCTION_FIELDS;
    }

    /** Of the given rules (id to number), those a distribution controls in the model. */
    public Map<Long, String> getControlRuleIdAndNumberMap(Long modelId, Map<Long, String> ruleIdAndNumberMap) {
        Map<Long, String> controlled = new HashMap<>(16);
        Set<Long> ids = ErpMappingRelationService.getInstance().getControlledIds(modelId,
                BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), ruleIdAndNumberMap.keySet());
        for (Long id : ids) {
            controlled.put(id, ruleIdAndNumberMap.get(id));
        }
        return controlled;
    }

    /** Refuses (throws) to change rules a distribution controls in the model. */
    public void checkModifyControlRule(Long modelId, List<String> ruleNumbers) {
        Set<String> controlled = ErpMappingRelationService.getInstance().getControlledNumbers(
                BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), modelId, ruleNumbers);
        Set<String> refused = new LinkedHashSet<>(ruleNumbers);
        refused.retainAll(controlled);
        if (!refused.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("规则%1受下发管控，不可修改。", "ErpRuleBusinessService_1",
                    "epm-eb-business", String.join(",", refused)));
        }
    }

    /** Refuses (throws) when any of the rules is controlled by a distribution in the model. */
    public void checkDeleteControlRule(Long modelId, List<String> ruleNumbers) {
        Set<String> controlled = ErpMappingRelationService.getInstance().getControlledNumbers(
                BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), modelId, ruleNumbers);
        checkDeleteControlRule(ruleNumbers, controlled);
    }

    /** Refuses (throws) when any of the rules is among the controlled rule numbers. */
    public void checkDeleteControlRule(Collection<String> ruleNumbers, Set<String> controlRuleNumbers) {
        if (controlRuleNumbers == null || controlRuleNumbers.isEmpty()) {
            return;
        }
        Set<String> refused = new LinkedHashSet<>();
        for (String number : ruleNumbers) {
            if (controlRuleNumbers.contains(number)) {
                refused.add(number);
            }
        }
        if (!refused.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("规则%1受下发管控，不可删除。", "ErpRuleBusinessService_0",
                    "epm-eb-business", String.join(",", refused)));
        }
    }

    /** The datasets (business models) the rules run on. */
    public Set<Long> getRuleDatasetIdLongSet(Set<Long> ruleIds) {
        Set<Long> datasets = new LinkedHashSet<>();
        if (ruleIds == null || ruleIds.isEmpty()) {
            return datasets;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset", "id,bizmodels",
                new QFilter[]{new QFilter("id", "in", ruleIds)})) {
            String bizModels = row.getString("bizmodels");
            if (bizModels == null) {
                continue;
            }
            for (String id : bizModels.split(",")) {
                if (!id.trim().isEmpty()) {
                    datasets.add(Long.valueOf(id.trim()));
                }
            }
        }
        return datasets;
    }

    /**
     * A filter of rules by their scope: a rule is kept when every dimension its scope (the JSON
     * list "usescope" of conditions with "dimensionNumber") names is among the selected dimensions.
     */
    public Function<Set<Long>, Set<Long>> getFilterTemplateBindRuleIdLongSetFunction(IModelCacheHelper modelCache,
                                                                                     Map<String, Map<Long, Set<Member>>> selected) {
        return ruleIds -> {
            Set<Long> kept = new LinkedHashSet<>();
            if (ruleIds == null || ruleIds.isEmpty()) {
                return kept;
            }
            for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset", "id,usescope",
                    new QFilter[]{new QFilter("id", "in", ruleIds)})) {
                String scope = row.getString("usescope");
                boolean inScope = true;
                if (scope != null && scope.trim().startsWith("[")) {
                    JSONArray conditions = JSON.parseArray(scope);
                    for (int i = 0; i < conditions.size() && inScope; i++) {
                        JSONObject condition = conditions.getJSONObject(i);
                        String dim = condition == null ? null : condition.getString("dimensionNumber");
                        inScope = dim == null || selected.containsKey(dim);
                    }
                }
                if (inScope) {
                    kept.add(row.getLong("id"));
                }
            }
            return kept;
        };
    }

    /**
     * A check of each parsed rule's formula members against the selected members: the members a
     * rule uses that are not selected are collected per rule id (dimension number to view id to
     * member ids).
     */
    public Consumer<ErpRuleConsumerPojo> getFormulaMemberCheckConsumer(IModelCacheHelper modelCache,
                                                                      Map<String, Map<Long, Set<Member>>> selected,
                                                                      Map<Long, Map<String, Map<Long, Set<Long>>>> absent) {
        return pojo -> {
            Map<String, Map<Long, Set<Long>>> formulaMembers = pojo.getFormulaMemberMap();
            if (formulaMembers == null || pojo.getRuleManageRowPojo() == null) {
                return;
            }
            Long ruleId = Long.valueOf(pojo.getRuleManageRowPojo().getIdString());
            for (Map.Entry<String, Map<Long, Set<Long>>> dim : formulaMembers.entrySet()) {
                Map<Long, Set<Member>> selectedViews = selected == null ? null : selected.get(dim.getKey());
                for (Map.Entry<Long, Set<Long>> view : dim.getValue().entrySet()) {
                    Set<Long> selectedIds = new LinkedHashSet<>();
                    if (selectedViews != null && selectedViews.get(view.getKey()) != null) {
                        selectedViews.get(view.getKey()).forEach(m -> selectedIds.add(m.getId()));
                    }
                    for (Long memberId : view.getValue()) {
                        if (!selectedIds.contains(memberId)) {
                            absent.computeIfAbsent(ruleId, k -> new HashMap<>(4))
                                    .computeIfAbsent(dim.getKey(), k -> new HashMap<>(4))
                                    .computeIfAbsent(view.getKey(), k -> new LinkedHashSet<>()).add(memberId);
                        }
                    }
                }
            }
        };
    }
}
