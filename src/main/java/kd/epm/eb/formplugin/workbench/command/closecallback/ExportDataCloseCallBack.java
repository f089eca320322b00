/*
 * Runs the data export once the export page closes. The returned export requests go to the export
 * controller, and the tip map it returns decides what the user sees. A success message shows a
 * success notification and opens the download page for the command's model; otherwise a failed
 * message shows as a tip. A null return does nothing.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.lang3.StringUtils;

public class ExportDataCloseCallBack extends AbstractReportCommand {

    public ExportDataCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        doExport(param);
        return Collections.emptyMap();
    }

    private void doExport(CommandParam param) {
        ClosedCallBackEvent event = getClosedCallBackEvent();
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }

        // The export page's return value is cast directly to the list of requests the controller
        // takes.
        List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
        Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                getFormView(), new CloseCallBack(getParentPlugin(), ""));

        if (returnTipsMap != null) {
            String success = returnTipsMap.get("success");
            String failed = returnTipsMap.get("failed");
            // Success wins: when both messages are present, only the success one is shown and the
            // download page opens.
            if (StringUtils.isNotBlank(success)) {
                getFormView().showSuccessNotification(success);
                ApproveOptimization.getInstance().openDownloadPage(getFormView(), param.getModelId());
            }else if(StringUtils.isNotBlank(failed)){
                getFormView().showTipNotification(failed);
            }
        }
    }
}
