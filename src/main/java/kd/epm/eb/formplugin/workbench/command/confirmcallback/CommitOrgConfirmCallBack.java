/*
 * Continues an organization commit after the user confirms. The report entries listed in the
 * workbench page cache are loaded, attached to the command parameters, filled with report-process
 * references for the model, and handed to the shared workbench commit routine along with this
 * command's id.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;

public class CommitOrgConfirmCallBack extends AbstractReportCommand {
    public CommitOrgConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

	@Override
	public Map<String, Object> doExecute(CommandParam param) {

		List<ReportEntryDto> reportList = WorkbenchListViewHelper.getReportEntryList(this.getFormView().getPageCache());
		param.setRptEntryDtoList(reportList);

		// The references are filled into the same list object that was just passed to param, and
		// this happens before the commit routine receives param.
		WorkbenchEditDataService.getInstance().fillReportProcessQuote(param.getModelId(),reportList);

		ReportCommandHelper.workbenchReportCommit(getFormView(), getParentPlugin(), param, getCmd(), true);

		return null;
	}
}
