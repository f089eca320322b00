/*
 * Runs as a background task that rebuilds the rule ordering for one case and reports the outcome
 * as task feedback. It decodes a Base64-serialized request from the "request" parameter and marks
 * the case as updating. It then asks RuleCaseService to generate the graph and marks the case
 * finished with the returned rule id list. A failure during generation marks the case failed.
 * Status and results go back as custom data only when a task id is set.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;

public class RuleExecGenCaseTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleExecGenCaseTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Filled with "status" ("true" or "failed") and "result", plus "result2" on success, and
        // sent back only once at the end.
        Map<String, Object> returnData = new HashMap<>(16);
        try {
            // A missing parameter map or request ends the task at full progress without sending
            // any custom data.
            if (map == null) {
                super.feedbackProgress(100);
                return;
            }
            Object requestStr = map.get("request");
            if (requestStr == null) {
                super.feedbackProgress(100);
                return;
            }
            RuleExecGenCaseRequest request = (RuleExecGenCaseRequest) SerializationUtils.deSerializeFromBase64((String) requestStr);
            // Taken before generation, so the finished-status update records the time at the start
            // of the run rather than its end.
            Date now = TimeServiceHelper.now();
            // If this update fails, its KDBizException skips generation and goes to the outer
            // handler, which reports failure without touching the case again.
            updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_ING);

            try {
                // Progress messages are sent only when taskId is set.
                if (taskId != null) {
                    // 关联关系正在异步获取时间可能比较长，建议转入后台运行。
                    String loadKDString = ResManager.loadKDString("正在生成关联业务规则，时间可能较长，建议转入后台运行。", "RuleCase_54", "epm-eb-formplugin");
                    super.feedbackProgress(0, loadKDString, null);
                }
                // The rule ids come back in sorted order; the same list is saved with the finished
                // status and returned serialized as "result".
                List<Long> sortedRuleId = RuleCaseService.getInstance().genGraph(request);
                returnData.put("status", "true");
                DynamicObject dynamicObject = RuleCaseService.getInstance().updateCaseStatus(request.getCaseId(), CaseUpdateStatusEnum.UPDATE_END, sortedRuleId, now);
                // The rule entries of the case as just updated are returned serialized as
                // "result2".
                DynamicObjectCollection selectruleentity = dynamicObject.getDynamicObjectCollection("selectruleentity");
                returnData.put("result", SerializationUtils.serializeToBase64(sortedRuleId));
                returnData.put("result2", SerializationUtils.serializeToBase64(selectruleentity));
                if (taskId != null) {
                    super.feedbackProgress(100);
                }
                Thread.sleep(0);
            } catch (StackOverflowError | Exception e) {
                updateCaseStatus(request, CaseUpdateStatusEnum.UPDATE_FAIL);
                DataModelUtil.doLog("genError exception.", log);
                returnData.put("status", "failed");
                returnData.put("result", e.getMessage());
                log.error(e);
            }
        } catch (KDBizException e) {
            returnData.put("status", "failed");
            returnData.put("result", e.getMessage());
        }
        if (taskId != null) {
            super.feedbackCustomdata(returnData);
        }
    }


    /**
     * Passes no rule list and no time; any failure is logged and rethrown as a KDBizException
     * telling the user the case may have been deleted.
     */
    private void updateCaseStatus(RuleExecGenCaseRequest request, CaseUpdateStatusEnum updateIng) {
        try {
            RuleCaseService.getInstance().updateCaseStatus(request.getCaseId(), updateIng, null, null);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("更新方案失败,可能方案已被删除,请重试或联系管理员处理。",
                    "RuleCase_67", "epm-eb-formplugin"));
        }
    }
}
