/*
 * Handles the answer to the save prompt raised around sort settings. Yes marks the save as coming
 * from an item click and returns early if BgTaskExecuteHelper finds an approve bill for the
 * current report. Otherwise Yes saves and drops that report's cached sort info. Any other answer
 * runs the workbench batch commit.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;

/**
 * @description 设置排序
 */
public class SortConfirmCallBack extends AbstractReportCommand {

	public SortConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent evt = this.getMessageBoxClosedEvent();
		//是否保存
		if (MessageBoxResult.Yes == evt.getResult()) {
			// The flag is set before the approve-bill check, so it stays set even when the save is
			// skipped.
			this.getFormView().getPageCache().put("isFromItemClickSave", "true");
			Long reportId = IDUtils.toLong(this.getFormView().getPageCache()
					.get("current_report_id"));
			if (IDUtils.isNotNull(reportId)) {
				int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(reportId);
				if (existApproveBill != 0) {
					return null;
				}
			}
			this.getReportProcessHelper().saveReportByRepeatCheckKey("");
			// The sort cache key is "sortInfo" plus the report id; for example, report 42 gives
			// "sortInfo42".
			this.getFormView().getPageCache().remove("sortInfo" + reportId);
		} else {
			ReportCommandHelper.workbenchReportCommit(getFormView(), getParentPlugin(), param, "btn_batchcommit", false);
		}
		return null;
	}

}
