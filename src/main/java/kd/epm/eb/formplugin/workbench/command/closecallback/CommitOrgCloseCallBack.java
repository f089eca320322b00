/*
 * Finishes the commit-by-organisation flow after its prompt form closes. It saves the user's
 * do-not-prompt choice from the returned map. When the map's result is "true", it reloads the
 * cached report entries, fills in their report process references, and runs the workbench commit
 * with the organisation flag set. Returned data that is not a Map is ignored.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchEditDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;

/**
 * 工作台按组织批量提交回调
 */
public class CommitOrgCloseCallBack extends AbstractReportCommand {

    public CommitOrgCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        Object returnData = this.getClosedCallBackEvent().getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // The prompt preference is saved before result is checked, so it is kept even when the
            // user declines the commit.
            ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, param.getModelId(), UserUtils.getUserId());
            String result = (String) returnDataMap.get("result");
            // Only the exact string "true" goes ahead. A missing or Boolean value does not.
            if ("true".equals(result)) {
                List<ReportEntryDto> reportList = WorkbenchListViewHelper.getReportEntryList(this.getFormView().getPageCache());
                // The report list is set on param and then filled in place by
                // fillReportProcessQuote, so the commit helper sees the filled entries through
                // param.
                param.setRptEntryDtoList(reportList);

                WorkbenchEditDataService.getInstance().fillReportProcessQuote(param.getModelId(), reportList);
                ReportCommandHelper.workbenchReportCommit(this.getFormView(), this.getParentPlugin(), param, this.getCmd(), true);
            }
        }
        return null;
    }

}
