/*
 * Handles the answer to the save prompt for the system dual-currency switch: Yes saves the report
 * data, No drops unsaved edits and refreshes, and any other answer does nothing.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * @description 系统双币
 */
public class ReportSysCurF7ConfirmCallBack extends AbstractReportCommand {

	public ReportSysCurF7ConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent e = this.getMessageBoxClosedEvent();
		if (e.getResult().equals(MessageBoxResult.Yes)) {
			getReportProcessPlugin().saveReportData();
		} else if (e.getResult().equals(MessageBoxResult.No)) {
			// The discard runs in this order: clear the modified flag, clear the adjust-record
			// cache keyed by page id, "#" and report id, cache the spread manager, then refresh so
			// the view reloads without the dropped edits.
			getReportProcessPlugin().setModified(false);
			AdjustRecordCacheHelper.clearCache(getFormView().getPageId()+"#"+getFormView().getPageCache().get("current_report_id"));
			getReportProcessPlugin().cacheSpreadManager();
			this.doRefreshOperation();
		}
		return null;
	}

}
