/*
 * Guards a save on a budget task report, then starts the save as a report job. It stops with an
 * error notification if the report was already submitted, unless the view was opened with an
 * approveBill parameter, or if the task is not enabled.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;

public class SaveCommand extends BgTaskExecuteCommand{

	@Override
	public void doExecute(IBgTaskExecutePlugin formPlugin) {

		if (StringUtils.isNotEmpty(pageCache.get("curReportProcessId"))) {
			int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(pageCache.get("curReportProcessId")));

			String idstr = (String)this.formView.getFormShowParameter().getCustomParam("approveBill");

			// A nonzero result means an approve bill exists; an approveBill custom parameter lets
			// the save go on.
			if (existApproveBill != 0 && kd.epm.eb.common.utils.StringUtils.isEmpty(idstr)) {
				this.formView.showErrorNotification(ResManager.loadKDString("报表已提交，无法进行此操作。", "SaveCommand_1", "epm-eb-formplugin"));

				return;
			}
		}

		if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(pageCache.get("current_task")))) {
			this.formView.showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0", "epm-eb-formplugin"));
			
			return;
		}

		ReportJobHelper.startReportSaveJob(this.formView, formPlugin.getPluginName());
	}

}
