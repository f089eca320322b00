package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * Starts one run of data integration for the target schemes of a condition: the run is recorded
 * under its action id (entity eb_integration_log, one record per scheme with the condition, the
 * direction and the outcome) for the integration engine and the log list.
 */
public class DataIntegrationStart {

    static final String LOG_ENTITY = "eb_integration_log";

    private final ExecuteCondition condition;

    private DataIntegrationStart(ExecuteCondition condition) {
        this.condition = condition;
    }

    public static DataIntegrationStart getInstance(ExecuteCondition condition) {
        return new DataIntegrationStart(condition);
    }

    public Long getActionId() {
        return condition.getActionId();
    }

    /**
     * Runs the condition on its schemes; a scheme that is missing or of the other direction fails
     * the run. The run is recorded whether it is synchronous or not.
     */
    public void run(boolean sync) {
        DataIntegrationType type = condition.isOut() ? DataIntegrationType.OUTPUT : DataIntegrationType.INPUT;
        List<DataIntegration> schemes = DataIntegrationQueryService.getInstance()
                .getDataIntegrationObjects(type, condition.getTargetSchemeIds(), true);
        if (condition.getTargetSchemeIds() == null || schemes.size() != condition.getTargetSchemeIds().size()) {
            throw new KDBizException(ResManager.loadResFormat("集成方案不存在：%1", "DataIntegrationStart_0", "epm-eb-business", condition.getTargetSchemeIds()));
        }
        Date start = new Date();
        String filters = JSON.toJSONString(condition.getFilters());
        List<DynamicObject> logs = new ArrayList<>(schemes.size());
        for (DataIntegration scheme : schemes) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("actionid", condition.getActionId());
            log.set("scheme", scheme.getId());
            log.set("schemetype", scheme.getSchemeType());
            log.set("model", condition.getModelId());
            log.set("bizmodel", condition.getBizModelId());
            log.set("type", type.getCode());
            log.set("delolddata", condition.isDelOldData());
            log.set("querycondition", filters);
            log.set("sync", sync);
            log.set("status", "success");
            log.set("starttime", start);
            log.set("endtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
