/*
 * Accepts a report's rule-execution requests and rejects them when an equal request already sits
 * in the model's job queue cache. Otherwise it creates a task request with a one-hour timeout and
 * submits a consumer for it to the rule-case thread pool. The caller gets a map with a status, a
 * message and, on success, the task log id. If submission throws, the task is removed from the
 * queue cache and its log is marked failed, so a later retry is not rejected as a duplicate.
 */
package kd.epm.eb.formplugin.ruleexec.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.ruleexec.consumer.ReportRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表中进行规则执行的执行器
 */
public class ReportRuleExecController {
    private final static Log log = LogFactory.getLog(ReportRuleExecController.class);

    /**
     * Holder class: the singleton is built on the first call to getInstance, and class
     * initialisation makes that creation thread-safe.
     */
    private static class InnerClass {
        private final static ReportRuleExecController INSTANCE = new ReportRuleExecController();
    }

    public static ReportRuleExecController getInstance() {
        return InnerClass.INSTANCE;
    }

    private ReportRuleExecController() {
    }

    /**
     * Generated once, when the class is initialised, and shared by every caller.
     */
    public final static Long currentQueueId = GlobalIdUtil.genGlobalLongId();

    /**
     * 提交规则执行任务到线程池
     */
    public Map<String, String> execRuleCase(List<ReportRuleExecRequest> ruleExecRequests, IFormView formView, CloseCallBack closeCallBack) {
        // Starts as failed, so every early return reports failure unless the submission succeeds.
        Map<String, String> result = new HashMap<>(16);
        result.put("status", "failed");

        // Only the first request is used for the duplicate check, the operation log and the model
        // id; the list must not be empty.
        ReportRuleExecRequest reportRuleExecRequest = ruleExecRequests.get(0);

        //检查该任务是否已经存在于队列之中，如果已存在于队列之中，则提示重复提交
        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(reportRuleExecRequest, reportRuleExecRequest.getModelId());
        if (isRepeatInQueue) {
            result.put("msg", ResManager.loadKDString("已存在相同的规则执行任务，请稍后再试。", "RuleCase_45", "epm-eb-formplugin"));
            return result;
        }

        writeOpLog(reportRuleExecRequest);

        //规则的默认过期时间1小时
        long timeoutMillions = 3600000L;
        // The task request carries the model id, all requests and the timeout; the log id returned
        // to the caller comes from it.
        ReportRuleTaskRequest reportRuleTaskRequest = RuleExecLogService.getInstance().createReportRuleTaskRequest(reportRuleExecRequest.getModelId(), ruleExecRequests, timeoutMillions);

        try {
            ReportRuleExecConsumer reportExportConsumer = new ReportRuleExecConsumer(reportRuleTaskRequest);
            // Submission is asynchronous: success here means the task is queued, not that it has
            // run.
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(reportExportConsumer);

            result.put("status", "success");
            result.put("logid", reportRuleTaskRequest.getTaskLogId().toString());
            result.put("msg", ResManager.loadKDString("规则执行任务提交成功，请关注右下角的执行进度。", "RuleCase_46", "epm-eb-formplugin"));
        } catch (Exception e) {
            log.error("reportExport submit error.");
            // The default message includes the trace id; a business exception replaces it with its
            // own message.
            String errorInfo = ResManager.loadResFormat("规则执行任务发生异常%1，请联系管理员。", "RuleCase_47", "epm-eb-formplugin", RequestContext.get().getTraceId());
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            result.put("msg", errorInfo);

            // Undoes the queue registration so the same request is not reported as a duplicate
            // later.
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(reportRuleExecRequest.getModelId()), reportRuleTaskRequest);
            RuleExecLogService.getInstance().updateExecStatus(reportRuleTaskRequest.getTaskLogId(), null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), errorInfo);
        }

        return result;
    }

    private void writeOpLog(ReportRuleExecRequest reportRuleExecRequest) {
    }

    /**
     * Compares only the request's hash code with those cached for the model. Two different
     * requests with equal hash codes count as duplicates, and an empty or missing set means no
     * duplicate.
     */
    private boolean checkRequestIsRepeatInQueue(ReportRuleExecRequest requests, Long modelId) {
        String cacheKey = ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId);
        Set<Integer> currentRequestHashCodeSet = ReportRuleExecJobCacheHelper.getJobInfoHashCodeSet(cacheKey);
        if (CollectionUtils.isEmpty(currentRequestHashCodeSet)) {
            return false;
        }
        //判断请求是否存在于队列中
        return currentRequestHashCodeSet.contains(requests.hashCode());
    }

}
