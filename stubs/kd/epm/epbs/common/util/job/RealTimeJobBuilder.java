// Stand-in for the suite's shared services: starts a task as a real-time job of a form: shows the job's
// progress form (its close goes to the caller's callback) and hands the job to the host to run.
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class RealTimeJobBuilder {
    /** The form that shows a running job. */
    static final String JOB_FORM = "epbs_realtimejob";

    private boolean canStop = true;
    private boolean showClose = true;
    private boolean canBackground = true;
    private String jobTitle;
    private String taskClassName;
    private final Map<String, Object> customParams = new HashMap<>();

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    /** Whether the job's result is shown when it ends. */
    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    /** A parameter the task gets. */
    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    public void showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        showForm(plugin.getView(), closeCallBack);
    }

    /** Shows the job's form from the view and starts the job. */
    public void showForm(IFormView view, CloseCallBack closeCallBack) {
        if (taskClassName == null) {
            throw new IllegalStateException("no task class for the job " + jobTitle);
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(String.valueOf(System.nanoTime()));
        jobInfo.setName(jobTitle);
        jobInfo.setCaption(jobTitle);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(new HashMap<>(customParams));
        jobInfo.setCanStop(canStop);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobTitle);
        jobFormInfo.setParentPageId(view.getPageId());
        jobFormInfo.setCanBackground(canBackground);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(JOB_FORM);
        parameter.setCaption(jobTitle);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskClassName", taskClassName);
        parameter.setCustomParam("showClose", showClose);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
        JobForm.dispatch(jobFormInfo, view);
    }
}
