package kd.epm.eb.business.service;

import java.util.List;

import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;

/** 规则执行方案的服务：提交的方案各自在规则执行线程池中执行，记入各自的执行日志 */
public class RuleExecCaseService {

    public void submitRuleCase(List<RuleCaseExecContext> ruleCaseExecContexts) {
        for (RuleCaseExecContext context : ruleCaseExecContexts) {
            RuleExecCommand command = new RuleExecCommand();
            command.setRuleCase(context.getRuleCase());
            command.setTaskLogId(context.getLogId());
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(new JobRuleExecConsumer(command));
        }
    }
}
