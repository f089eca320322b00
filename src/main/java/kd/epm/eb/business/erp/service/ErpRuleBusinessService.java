package kd.epm.eb.business.erp.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;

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
}
