// Stand-in for the host platform: a background job: the task class to run and its parameters.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String caption;
    private String appId;
    private String taskClassname;
    private JobType jobType;
    private Map<String, Object> params = new HashMap<>();
    private long runByUserId;
    private long runByOrgId;
    private Lang runByLang;
    private boolean canStop;
    private boolean failNotify;
    private boolean successNotify;
    private boolean overTime;
    private boolean runConcurrently;
    private int timeout;
    private int executeTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }
}
