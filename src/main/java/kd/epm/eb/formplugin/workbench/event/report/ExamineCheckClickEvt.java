/*
 * Runs the examine check for the current report as a real-time job. beforeExecute stops with a tip
 * when the command carries no report entries. doExecute clears the examine remark column cache,
 * then starts WorkbenchExamineCheckTask with the page and plugin identity, the command and the
 * whole CommandParam. The parent plugin is notified when the job form closes, through the
 * "ExamineCheckTaskCallBack" close callback.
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
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @title: ExamineCheckClickEvt
 * @description: 勾稽检查命令
 */
public class ExamineCheckClickEvt extends AbstractReportClickEvt {
    public ExamineCheckClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        if (CollectionUtils.isEmpty(param.getRptEntryDtoList())){
            getFormView().showTipNotification(ResManager.loadKDString("当前报表实例数据不存在，请关闭重新打开当前报表。", "WorkbenchReportPlugin_2", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        //清除勾稽说明列缓存
        WorkbenchReportProcessHelper reportProcessHelper = getReportProcessHelper();
        reportProcessHelper.removeExamineRemarkColCache();

        // Identifies this view by its page id and the parent plugin by its name for the task; the
        // third argument is passed as true.
        ViewPluginTaskParam taskParam = new ViewPluginTaskParam(getFormView().getPageId(), getParentPlugin().getPluginName(), true);
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job cannot be stopped or sent to the background but shows a close button. The task
        // class is named by string, and both parameter objects are Base64-serialized, so
        // CommandParam must be serializable by SerializationUtils.
        realTimeJobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true).setJobTitle(ResManager.loadKDString("勾稽检查", "WorkbenchReportPlugin_3", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.asynctask.workbench.WorkbenchExamineCheckTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
                .addCustomParams("cmd", getCmd()).addCustomParams("param", SerializationUtils.serializeToBase64(param))
                .showForm(getFormView(), new CloseCallBack(getParentPlugin().getPluginName(),"ExamineCheckTaskCallBack"));
        return null;
    }
}
