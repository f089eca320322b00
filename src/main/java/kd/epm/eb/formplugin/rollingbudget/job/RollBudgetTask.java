/*
 * Runs a scheduled rolling-budget job. It turns the task parameter map into a RollBudgetRequest,
 * checks it, and hands it to RollBudgetService.rollBudget. The model comes from modelId or,
 * failing that, from a lookup by modelNumber. The other keys are optional: initType and hasData
 * have defaults, and scheme and audit-trail numbers arrive as JSON string lists. Validation
 * failures are thrown out of execute, while failures inside the roll are caught and reported
 * through feedbackCustomdata as a status map.
 */
package kd.epm.eb.formplugin.rollingbudget.job;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.rollingbudget.dto.RollBudgetRequest;
import kd.epm.eb.formplugin.rollingbudget.service.RollBudgetService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RollBudgetTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RollBudgetTask.class);
    /**
     * Set from the transportLogId parameter when present and passed on to the request; otherwise
     * it stays null.
     */
    private Long transportLogId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("滚动预算定时任务参数：" + JSON.toJSONString(map));
        Map<String, Object> returnData = new HashMap<>(16);
        // A null parameter map ends the job at once as complete, without posting any status data.
        if (map == null) {
            feedbackProgress(100);
            return;
        }
        Long modelId = MapUtils.getLong(map, "modelId");
        // When modelNumber matches no epm_model row by show number, the task fails with a business
        // exception naming that number.
        if (modelId == null) {
            String modelNumber = MapUtils.getString(map, "modelNumber");
                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                    new QFilter("shownumber", "=", modelNumber).toArray());
                if (model == null) {
                    throw new KDBizException(
                            ResManager.loadResFormat("编码为%s的体系不存在。", "DataIntegrationTaskBase_1",
                                    "epm-eb-business", new Object[] {modelNumber}));
                }
                modelId = model.getLong("id");

        }
        if (modelId == null) {
            throw new KDBizException(
                ResManager.loadKDString("体系id不存在。", "ModelDataUploadTask_3", "epm-eb-formplugin", new Object[0]));
        }
        RollBudgetRequest rollBudgetRequest = new RollBudgetRequest();
        rollBudgetRequest.setModelId(modelId);
        String initType = MapUtils.getString(map, "initType");
        // An absent or empty initType defaults to "1".
        initType = StringUtils.isEmpty(initType) ? "1" : initType;
        rollBudgetRequest.setInitType(initType);
        Boolean hasData = MapUtils.getBoolean(map, "hasData");
        // A missing hasData flag is treated as false.
        hasData = hasData != null && hasData;
        rollBudgetRequest.setHasData(hasData);
        String schemeString = (String) map.get("schemeNumbers");
        if (StringUtils.isNotEmpty(schemeString)) {
            List<String> schemeNumberList = SerializationUtils.fromJsonString(schemeString, List.class);
            rollBudgetRequest.setSchemeNumbers(schemeNumberList);
        }

        // Both trail lists default to empty so the size check below still works when either JSON
        // string is absent; no source list with a one-item target list gives sizes 0 and 1 and
        // fails.
        List<String> tarAuditTrailNumbers = new ArrayList<>(16);
        String tarAuditTrailNumberJson = (String) map.get("tarAuditTrailNumbers");
        if (StringUtils.isNotEmpty(tarAuditTrailNumberJson)) {
            tarAuditTrailNumbers = SerializationUtils.fromJsonString(tarAuditTrailNumberJson, List.class);
            rollBudgetRequest.setTarAuditTrailNumbers(tarAuditTrailNumbers);
        }

        List<String> srcAuditTrailNumbers = new ArrayList<>(16);
        String srcAuditTrailNumberJson = (String) map.get("srcAuditTrailNumbers");
        if (StringUtils.isNotEmpty(srcAuditTrailNumberJson)) {
            srcAuditTrailNumbers = SerializationUtils.fromJsonString(srcAuditTrailNumberJson, List.class);
            rollBudgetRequest.setSrcAuditTrailNumbers(srcAuditTrailNumbers);
        }
        if (srcAuditTrailNumbers.size() != tarAuditTrailNumbers.size()) {
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索维度成员数量不匹配。", "EbRollInitV2Plugin_19",
                    "epm-eb-formplugin", new Object[] {}));
        }
        // With more than one trail member, source and target must be equal element by element in
        // the same order: [A, B] against [B, A] fails, while single-member lists may differ.
        if (srcAuditTrailNumbers.size() > 1 && (!srcAuditTrailNumbers.equals(tarAuditTrailNumbers))){
            throw new KDBizException(ResManager.loadKDString("源版本和目标版本的线索多选时需要一一对应。", "RollBudgetTask_3",
                "epm-eb-formplugin", new Object[] {}));
        }
        if (map.get("transportLogId") != null) {
            // The parameter must already hold a Long for this cast.
            this.transportLogId = (Long) map.get("transportLogId");
            rollBudgetRequest.setTransportLogId(transportLogId);
        }
        rollBudgetRequest.setLoginIp((String) map.get("loginIp"));
        String errorMessage = "";
        try {
            List<String> schemeNumbers = rollBudgetRequest.getSchemeNumbers();
            // With no scheme numbers there is nothing to roll, so the task reports completion and
            // returns before feedbackCustomdata, posting no status map.
            if (CollectionUtils.isEmpty(schemeNumbers)) {
                feedbackProgress(100);
                return;
            }
            RollBudgetService rollBudgetService = new RollBudgetService(rollBudgetRequest);
            String msg = ResManager.loadKDString("正在进行滚动预算", "RollBudgetTask_1",
                        "epm-eb-formplugin", new Object[] {});
            feedbackProgress(0, msg, null);
            rollBudgetService.rollBudget();
            returnData.put("status", "success");
            feedbackProgress(100);
            Thread.sleep(0);
        } catch (Exception e) {
            // Business exceptions carry a user-facing message and pass through as is; any other
            // failure gets a generic message, with details only in the log.
            if (e instanceof KDBizException) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = ResManager.loadKDString("滚动预算发生异常，请联系管理员查看日志。", "RollBudgetTask_2",
                    "epm-eb-formplugin", new Object[] {});
            }
            returnData.put("status", "failed");
            returnData.put("exportResult", errorMessage);
            log.error(e);
        }
        // Posts status success after a completed roll, or status failed with the message under
        // exportResult.
        feedbackCustomdata(returnData);
    }
}
