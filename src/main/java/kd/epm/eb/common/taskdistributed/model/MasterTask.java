package kd.epm.eb.common.taskdistributed.model;

import java.util.List;
import kd.epm.eb.formplugin.ruleexec.task.RuleTaskParam;

public class MasterTask {
    private List<RuleTaskParam> taskParam;
    private Object priority;
    private Long id;
    private String taskType;
    private Object succeedTask;
    private Object failedTask;
    private Object totalTask;
    private Object status;

    public List<RuleTaskParam> getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(List<RuleTaskParam> taskParam) {
        this.taskParam = taskParam;
    }

    public Object getPriority() {
        return priority;
    }

    public Long getId() {
        return id;
    }

    public String getTaskType() {
        return taskType;
    }

    public Object getSucceedTask() {
        return succeedTask;
    }

    public Object getFailedTask() {
        return failedTask;
    }

    public Object getTotalTask() {
        return totalTask;
    }

    public Object getStatus() {
        return status;
    }
}
