/*
 * Starts the report save job and the examine check job as real-time jobs bound to the current form
 * view. Both methods build a ViewPluginTaskParam from the page id and plugin name. They serialize
 * it to Base64 under the key viewPluginTaskParam, name the task class that will run it, and
 * register a close callback on the same plugin name. The plugin can then react when the job form
 * closes.
 */
package kd.epm.eb.formplugin.asynctask.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * description: 报表异步任务
 */
public class ReportJobHelper {

	/**
	 * 保存任务
	 *
	 * @param formView
	 * @param pluginName
	 */
	public static void startReportSaveJob(IFormView formView, String pluginName) {
		ViewPluginTaskParam param = new ViewPluginTaskParam(formView.getPageId(), pluginName, true);
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		// The job cannot be stopped or moved to the background but shows a close button; the
		// plugin's close handler must match the action id ReportSaveTaskCallBack to see the
		// result.
		realTimeJobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
				.setJobTitle(ResManager.loadKDString("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin"))
				.setTaskClassName("kd.epm.eb.formplugin.asynctask.report.ReportSaveTask")
				.addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(param))
				.showForm(formView, new CloseCallBack(pluginName, "ReportSaveTaskCallBack"));
	}

	/**
	 * 勾稽检查任务
	 *
	 * @param formView
	 * @param pluginName
	 * @param itemKey
	 */
	public static void startExamineCheckJob(IFormView formView, String pluginName, String itemKey) {
		ViewPluginTaskParam taskParam = new ViewPluginTaskParam(formView.getPageId(), pluginName, true);
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		// Uses the same job settings as the save job, plus itemKey as a plain string that
		// ReportExamineCheckTask reads back; the close callback action id here is
		// ExamineCheckTaskCallBack.
		realTimeJobBuilder.setCanStop(false).setCanBackground(false).setShowClose(true)
				.setJobTitle(ResManager.loadKDString("勾稽检查", "WorkbenchReportPlugin_3", "epm-eb-formplugin"))
				.setTaskClassName("kd.epm.eb.formplugin.asynctask.report.ReportExamineCheckTask")
				.addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(taskParam))
				.addCustomParams("itemKey", itemKey)
				.showForm(formView, new CloseCallBack(pluginName, "ExamineCheckTaskCallBack"));
	}

}
