/*
 * Handles a click on a main/sub model sync schedule task. The base click always runs first; after
 * it, a finished task opens the sync log list report from the parent view, tagged with the main
 * view's app id, and the parent view's actions are then sent on to the main view. If the task is
 * missing or still running, nothing more happens. Two helpers stand beside click: one builds modal
 * "ricc" show parameters that carry job form info and the task id, and one picks the parent view
 * with the main view as fallback.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.epm.eb.common.xk.XKMerge;

public class BgmdMainSubModelSyncTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        IFormView view = this.getParentView();
        // A null task or one that has not ended falls through, so no report opens while the sync
        // is still running.
        if(taskInfo != null && taskInfo.isTaskEnd()){
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("bgmd_submodelsync_loglist");
            // Reads the app id from the main view's show parameter, so the main view must exist at
            // this point.
            XKMerge.setMainNewTabPage(view, reportShowParameter, getMainView().getFormShowParameter().getAppId());
            // 打开同步日志列表
            view.showForm(reportShowParameter);
            // 将父视图的动作发送到主视图
            getMainView().sendFormAction(view);
        }
    }

    /**
     * Job form params are copied first and the two "ricc_" keys are put after them; a
     * "ricc_taskid" entry in the params is therefore overwritten by the real task id.
     */
    public FormShowParameter getFormShowParameter(String formId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId("ricc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if(jobFormInfo != null){
            showParameter.getCustomParams().putAll(getJobFormInfo().getParams());
            showParameter.getCustomParams().put("ricc_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
        }
        // The task id is added even when there is no job form info.
        showParameter.getCustomParams().put("ricc_taskid", this.getTaskId());
        return showParameter;
    }

    /**
     * Prefers the parent view and falls back to the main view; the result can still be null when
     * neither is available.
     */
    public IFormView getShowFormView(){
        IFormView view = this.getParentView();
        if(view == null){
            view = this.getMainView();
        }
        return view;
    }
}
