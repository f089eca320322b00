/*
 * Turns rule execution cases into commands and queues them. executeRuleExecCase looks up a case by
 * model number and case number, creates its log, rebuilds the RuleCase, and passes it with the log
 * id to submitRuleCase. submitRuleCase wraps each context in a RuleExecCommand and submits a
 * JobRuleExecConsumer to the shared pool. Submission is asynchronous, so both methods return
 * before any rule has run.
 */
package kd.epm.eb.business.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;

/** 规则执行方案的服务：提交的方案各自在规则执行线程池中执行，记入各自的执行日志 */
public class RuleExecCaseService {

    /**
     * Each context gets its own command. A null list throws NullPointerException in the loop, and
     * an empty list submits nothing.
     */
    public void submitRuleCase(List<RuleCaseExecContext> ruleCaseExecContexts) {
        for (RuleCaseExecContext context : ruleCaseExecContexts) {
            RuleExecCommand command = new RuleExecCommand();
            command.setRuleCase(context.getRuleCase());
            command.setTaskLogId(context.getLogId());
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(new JobRuleExecConsumer(command));
        }
    }

    /**
     * 执行参数所指的方案，如方案列表的执行：键如方案（eb_ruleexeccase）的字段，"model" 体系编码，"number" 方案编码；
     * 方案记入执行日志，提交到规则执行线程池
     */
    public ApiResult executeRuleExecCase(Map<String, Object> param) {
        Object model = param.get("model");
        Object number = param.get("number");
        // Both the model number and the case number must match. When no case is found, a fail
        // result is returned and no log is created.
        DynamicObject caseDoj = QueryServiceHelper.queryOne("eb_ruleexeccase", "id,name,model.id",
                new QFilter("model.shownumber", "=", model).and("number", "=", number).toArray());
        if (caseDoj == null) {
            return ApiResult.fail(ResManager.loadResFormat("查询不到体系或方案，体系编码：%1，方案编码：%2。", "DataLockService_2", "epm-eb-budget", model, number));
        }
        long modelId = caseDoj.getLong("model.id");
        // The log is created before submission so that its id can go into the command. Its name
        // joins the case number and case name with "-", so number R01 with name Monthly gives
        // "R01-Monthly".
        Long logId = RuleExecLogService.getInstance().createJonLog(modelId, number + "-" + caseDoj.getString("name"));
        // The number is cast to String here, so a non-string "number" in param throws
        // ClassCastException.
        RuleCase ruleCase = RuleCase.of(RuleCaseService.getInstance().updateCaseEntity(modelId, (String) number), true, null);
        submitRuleCase(Collections.singletonList(new RuleCaseExecContext(ruleCase, logId)));
        // The success payload is the log id created above.
        ApiResult result = ApiResult.success(logId);
        result.setMessage(ResManager.loadResFormat("规则执行方案%1已提交执行。", "RuleExecCaseService_1", "epm-eb-mservice", number));
        return result;
    }
}
