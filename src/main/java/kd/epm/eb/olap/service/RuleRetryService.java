package kd.epm.eb.olap.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * Runs rule instances again (eb_rule_instance_log: model, bizmodel the data set, executestatus,
 * retrynumber): the rule of each of its details (eb_rule_inst_detail_log: logid, rule, exescope)
 * on the scope it ran on, as the detail list's recalculation does.
 */
public class RuleRetryService {

    private static final RuleRetryService INSTANCE = new RuleRetryService();

    public static RuleRetryService getInstance() {
        return INSTANCE;
    }

    /** Runs again the instances of the filter; each is marked a success, or failed, and its retries counted. */
    public void retryErrorCalc(QFilter filter, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        DynamicObject[] instances = BusinessDataServiceHelper.load("eb_rule_instance_log", "id,model,bizmodel,executestatus,retrynumber",
                filter.toArray());
        for (DynamicObject instance : instances) {
            try {
                for (DynamicObject detail : QueryServiceHelper.query("eb_rule_inst_detail_log", "rule,exescope",
                        new QFilter("logid", "=", instance.getLong("id")).toArray())) {
                    Map<String, Set<String>> scope = JsonUtils.readValue(detail.getString("exescope"), new TypeReference<Map<String, Set<String>>>() {
                    });
                    List<RuleDto> rules = RuleService.getInstance().listRule(null, true, Collections.singletonList(detail.getLong("rule")));
                    OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, instance.getLong("bizmodel"), scope, rules));
                }
                instance.set("executestatus", RuleExecuteLogStatusEnum.SUCCESS.getCode());
            } catch (RuntimeException e) {
                instance.set("executestatus", RuleExecuteLogStatusEnum.FAIL.getCode());
            }
            instance.set("retrynumber", instance.getInt("retrynumber") + 1);
        }
        if (instances.length > 0) {
            SaveServiceHelper.save(instances);
        }
    }
}
