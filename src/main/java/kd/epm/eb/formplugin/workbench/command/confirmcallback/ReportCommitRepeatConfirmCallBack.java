/*
 * Answers the save prompt shown before committing a report. Yes saves under confirm_commit and, if
 * that works, runs a new btn_commit ReportCommitCommand through execute. No does not commit;
 * instead it discards the edits by clearing the modified flag and the adjust-record cache, then
 * re-caching the spread manager. Any other answer does nothing.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.click.ReportCommitCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class ReportCommitRepeatConfirmCallBack extends AbstractReportCommand{

	public ReportCommitRepeatConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent evt = getMessageBoxClosedEvent();
		if (MessageBoxResult.Yes == evt.getResult()) {
			// 保存数据 并提交
			boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey("confirm_commit");
			if (saveSuccess) {
				new ReportCommitCommand("btn_commit", getFormView(), getParentPlugin()).execute(param);
			}
		} else if (MessageBoxResult.No == evt.getResult()) {
			// The cache key joins the page id and the cached current_report_id with "#"; for
			// example, page P1 and report 42 give P1#42.
			Long reportId = IDUtils.toLong(getFormView().getPageCache().get("current_report_id"));
			getReportProcessPlugin().setModified(false);
			AdjustRecordCacheHelper.clearCache(getFormView().getPageId() + "#" + reportId);
			getReportProcessPlugin().cacheSpreadManager();
		}
		return null;
	}

}
