/*
 * Saves the report through a real-time background job that shows a progress form, instead of
 * saving inline. The job runs WorkbenchReportSaveTask with the view task parameter and the command
 * parameter. The result comes back to the parent plugin through the close callback
 * "ReportSaveTaskCallBack".
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class SaveClickEvt extends AbstractReportClickEvt {
    public SaveClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The page id and parent plugin name let the task address this view and its plugin.
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(this.getFormView().getPageId(), this.getParentPlugin().getPluginName(), true);
        // 采用后台任务保存，显示进度
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job can't be stopped or sent to the background; the form can only be closed. Both
        // parameters are serialized to Base64 strings because custom params travel as text.
        realTimeJobBuilder.setCanStop(false)
                .setCanBackground(false)
                .setShowClose(true)
                .setJobTitle(ResManager.loadKDString("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin"))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportSaveTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("param", SerializationUtils.serializeToBase64(param))
                .showForm(getFormView(), new CloseCallBack(this.getParentPlugin().getPluginName(), "ReportSaveTaskCallBack"));
        // The return comes before the save finishes, so save results must be handled in the close
        // callback.
        return null;
    }
}
