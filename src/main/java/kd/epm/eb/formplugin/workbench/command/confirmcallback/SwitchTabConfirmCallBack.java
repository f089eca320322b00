/*
 * Handles the answer to the save prompt shown before switching a workbench tab; the callback id
 * carries the target operation after its first "#". Yes saves, using the callback id as
 * repeat-check key, and switches only if the save succeeds. No switches without saving. Cancel
 * stays on the current tab.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

/**
 * @description 切换tab
 */
public class SwitchTabConfirmCallBack extends AbstractReportCommand {

	public SwitchTabConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent e = this.getMessageBoxClosedEvent();
		String callBackId = e.getCallBackId();
		// For example, "switchtab#report" gives "report"; with no "#", the whole id is used.
		String operation = callBackId.substring(callBackId.indexOf("#") + 1);
		// 是否保存当前数据
		if (e.getResult() == MessageBoxResult.Yes) {
			boolean saveSuccess = this.getReportProcessHelper().saveReportByRepeatCheckKey(callBackId);
			// 保存失败，不用切换tab
			if (saveSuccess) {
				WorkbenchReportViewHelper.selectTab(operation, this.getFormView(), this.getParentPlugin());
			}
		} else if (e.getResult() == MessageBoxResult.No) {
			if(operation.endsWith("template")) {
				// Leaving for an operation ending in "template" without saving sets
				// hasNeverChecked to "1" in the page cache before the switch.
				this.getFormView().getPageCache().put("hasNeverChecked", "1");
			}
			WorkbenchReportViewHelper.selectTab(operation, this.getFormView(), this.getParentPlugin());
		} else if (e.getResult() == MessageBoxResult.Cancel) {
			// do nothing
		}
		return null;
	}

}
