package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.ReportRuleExecCommand;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

/** Runs the rules of reports (a task request) on the rule execution pool. */
public class ReportRuleExecConsumer implements Runnable {

    private final ReportRuleTaskRequest reportRuleTaskRequest;

    public ReportRuleExecConsumer(ReportRuleTaskRequest reportRuleTaskRequest) {
        this.reportRuleTaskRequest = reportRuleTaskRequest;
    }

    @Override
    public void run() {
        new ReportRuleExecCommand(reportRuleTaskRequest).execute();
    }
}
