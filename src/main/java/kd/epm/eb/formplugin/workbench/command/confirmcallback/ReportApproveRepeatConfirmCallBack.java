/*
 * Answers the save prompt shown before approving a report. Yes saves under confirm_approve and
 * approves only if the save succeeded. No approves the report as it stands without saving. Cancel
 * or any other answer does nothing.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.click.ReportApproveCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class ReportApproveRepeatConfirmCallBack extends AbstractReportCommand{
	public ReportApproveRepeatConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent evt = getMessageBoxClosedEvent();
		if (MessageBoxResult.Yes == evt.getResult()) {
			// 保存数据 并审核
			boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey("confirm_approve");
			if (saveSuccess) {
				// A fresh btn_approve command is run through doExecute directly with the same
				// param, unlike the commit callback, which goes through execute.
				new ReportApproveCommand("btn_approve", getFormView(), getParentPlugin()).doExecute(param);
			}
		} else if (MessageBoxResult.No == evt.getResult()) {
			new ReportApproveCommand("btn_approve", getFormView(), getParentPlugin()).doExecute(param);
		}
		return null;
	}
}
