package kd.epm.eb.common.taskdistributed.model;

public class SubTask {
    private Object taskParam;
    private Long id;
    private Object taskResult;

    public Object getTaskParam() {
        return taskParam;
    }

    public Long getId() {
        return id;
    }

    public Object getTaskResult() {
        return taskResult;
    }
}
