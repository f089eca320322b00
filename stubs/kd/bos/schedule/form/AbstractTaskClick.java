// Stand-in for the host platform: the handler of clicks on a running job's form.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Nothing sets these fields, so every getter gives null here, unlike the platform.
 */
public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView parentView;
    private IFormView mainView;
    private String taskId;
    private TaskInfo task;

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return task;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }
}
