package kd.epm.eb.common.taskdistributed.model;

/** Kinds of distributed tasks: the class that splits a master task, the class that runs a sub task, and the default timeout in seconds. */
public enum TaskType {
    RULE_TASK("kd.epm.eb.formplugin.ruleexec.task.RuleTaskSplitter", "kd.epm.eb.formplugin.ruleexec.task.RuleTaskExecutor", 3600),
    REPORT_EXPORT("kd.epm.eb.formplugin.report.excel.distask.ReportExportSplitter", "kd.epm.eb.formplugin.report.excel.distask.ReportExportExecutor", 1800),
    REPORT_EXPORT_ORG("kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgSplitter", "kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgExecutor", 1800);

    private final String splitterClass;
    private final String executorClass;
    private final int timeout;

    TaskType(String splitterClass, String executorClass, int timeout) {
        this.splitterClass = splitterClass;
        this.executorClass = executorClass;
        this.timeout = timeout;
    }

    public String getSplitterClass() {
        return splitterClass;
    }

    public String getExecutorClass() {
        return executorClass;
    }

    public int getTimeout() {
        return timeout;
    }

    /** A new master task of this type; the higher the priority, the earlier it runs. */
    public MasterTask createTask(String taskKey, int priority) {
        return new MasterTask(this, taskKey, priority);
    }
}
