/*
 * Starts the cross-check for the workbench list as a real-time job and reports back through a
 * close callback. beforeExecute always allows the command. doExecute packs the page id, the parent
 * plugin's name, the command key and the full command parameter into the job, and the named task
 * class performs the check.
 */
package kd.epm.eb.formplugin.workbench.event.main;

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

public class ExamineCheckClickEvt extends AbstractReportClickEvt {

    public ExamineCheckClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The view task parameter and the command parameter are both serialized to Base64 before
        // being added as custom parameters. The third constructor argument is fixed at true.
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(getFormView().getPageId(), getParentPlugin().getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job can neither be stopped nor sent to the background, but its window can be closed;
        // on close the parent plugin receives the ExamineCheckTaskCallBack action.
        realTimeJobBuilder
                .setCanStop(false)
                .setCanBackground(false)
                .setShowClose(true)
                .setJobTitle(ResManager.loadKDString("勾稽检查", "WorkbenchReportPlugin_3", "epm-eb-formplugin"))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchListExamineCheckTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("cmd", getCmd())
                .addCustomParams("param", SerializationUtils.serializeToBase64(param))
                .showForm(getFormView(), new CloseCallBack(getParentPlugin().getPluginName(), "ExamineCheckTaskCallBack"));
        return null;
    }
}
