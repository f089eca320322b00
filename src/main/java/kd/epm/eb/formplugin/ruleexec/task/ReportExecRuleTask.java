package kd.epm.eb.formplugin.ruleexec.task;

/** 报表规则执行页面的进度任务：跟踪一个执行日志（参数 logId），同 JobExecRuleTask。 */
public class ReportExecRuleTask extends JobExecRuleTask {
}
