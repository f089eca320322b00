/*
 * Runs one queued report rule-execution task. It merges the member selections of every request in
 * the task into one set of members per dimension, builds a virtual rule case from that set for the
 * first request's model and business model, and hands execution to the parent's doExecute. Cleanup
 * runs after every attempt, even one that throws, and clears the task's cancel marker and its
 * entry in the job queue cache.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.ReportRuleExecJobCacheHelper;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表中规则执行的命令
 */
public class ReportRuleExecCommand extends RuleExecCommand implements BgTaskExecuteConstant {
    private final static Log log = LogFactory.getLog(ReportRuleExecCommand.class);

    /**
     * Holds the task log id and the request list; when it is null, execute returns at once and no
     * cleanup runs.
     */
    private final ReportRuleTaskRequest reportRuleTaskRequest;

    public ReportRuleExecCommand(ReportRuleTaskRequest reportRuleTaskRequest) {
        this.reportRuleTaskRequest = reportRuleTaskRequest;
    }

    @Override
    public void execute() {
        log.info("execute start:traceId:" + RequestContext.get().getTraceId());
        if (reportRuleTaskRequest == null) {
            return;
        }
        // Assigned before the try block, so the parent's taskLogId is set even if building the
        // case fails.
        this.taskLogId = reportRuleTaskRequest.getTaskLogId();
        try {
            // The model and business model ids come from the first request only, while members
            // come from all requests; an empty list makes get(0) throw.
            ReportRuleExecRequest reportRuleExecRequest = reportRuleTaskRequest.getReportRuleExecRequests().get(0);

            Map<String, Set<String>> allLeafMemberMap = getAllLeafMemberMap(reportRuleTaskRequest.getReportRuleExecRequests());
            this.ruleCase = RuleCaseService.getInstance().genVirtualCase(reportRuleExecRequest.getModelId(),
                    reportRuleExecRequest.getBizModelId(), null, allLeafMemberMap);

            super.doExecute();
        } finally {
            afterExecute();
        }
    }

    /**
     * Builds a map from dimension number to member numbers across all requests. Leaf members are
     * kept as they are. When every metric in a request's selection aggregates, each non-leaf
     * member is replaced by its leaf numbers; otherwise it expands to the members returned for
     * range ALL in that request's view of the dimension. Results from different requests are
     * unioned per dimension.
     */
    private Map<String, Set<String>> getAllLeafMemberMap(List<ReportRuleExecRequest> ruleExecRequests) {
        // The model cache comes from the first request's model and serves every request.
        Long modelId = ruleExecRequests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> allLeafMemberMap = new HashMap<>(16);
        for (ReportRuleExecRequest ruleExecRequest : ruleExecRequests) {
            Map<String, Long> viewMap = ruleExecRequest.getViewMap();
            Map<String, Set<String>> execMemberMap = ruleExecRequest.getExecMemberMap();

            Set<String> metSet = execMemberMap.get(SysDimensionEnum.Metric.getNumber());
            // A single metric without aggregation switches off leaf-only expansion for the whole
            // request; for example, metrics {M1 aggregating, M2 not} give metAgg false.
            boolean metAgg = true;
            for (String metNum : metSet) {
                Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNum);
                if(!metMember.hasAgg()){
                    metAgg = false;
                    break;
                }
            }

            for (Map.Entry<String, Set<String>> entry : execMemberMap.entrySet()) {
                String dimension = entry.getKey();
                Set<String> sets = new HashSet<>();
                // May be null when the request names no view for this dimension; it is used only
                // in the non-aggregating branch.
                Long viewId = viewMap.get(dimension);
                Set<String> value = entry.getValue();
                for (String memNumber : value){
                    // Looked up through the business model across views, unlike the metric lookup
                    // above, which passes a null view.
                    Member member = modelCache.getMemberByAnyView(ruleExecRequest.getBizModelId(), dimension, memNumber);
                    if(member.isLeaf()){
                        sets.add(member.getNumber());
                        continue;
                    }

                    if(metAgg){
                        sets.addAll(modelCache.getLeafOfNumbers(member));
                    }else{
                        Set<String> allChildren = modelCache.getMember(dimension, viewId, memNumber, RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        sets.addAll(allChildren);
                    }

                }

                // Merges with earlier requests; the HashSet drops duplicates, so E01 selected in
                // two requests appears once.
                Set<String> memberSet = allLeafMemberMap.computeIfAbsent(dimension, v -> new HashSet<>(10));
                memberSet.addAll(sets);
            }
        }
        return allLeafMemberMap;
    }

    /**
     * Called from execute's finally block, so it runs on success and failure alike.
     */
    private void afterExecute() {
        RuleCaseExecExceptionHelper.getInstance().removeCancelTaskLogIdCache(reportRuleTaskRequest.getTaskLogId());
        //完成后移除队列信息
        if (reportRuleTaskRequest != null && CollectionUtils.isNotEmpty(reportRuleTaskRequest.getReportRuleExecRequests())) {
            // The queue entry is removed only when the task has requests; the key is built from
            // the task's model id.
            ReportRuleExecJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportRuleTaskRequest.getModelId()),
                    reportRuleTaskRequest);
        }
    }
}
