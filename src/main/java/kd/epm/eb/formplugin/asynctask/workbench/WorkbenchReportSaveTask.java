/*
 * Saves the report open in the workbench as an asynchronous task, first checking that its approval
 * state still allows editing. If the check fails, the page is refreshed and the user is told the
 * report is already submitted. Otherwise the save button is clicked on the report process plugin.
 * The report status and reject-opinion records are then updated for the report id in the page
 * cache, and cell styles cached under that id are applied again.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;

import org.apache.commons.lang3.StringUtils;

public class WorkbenchReportSaveTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        super.doExecute(requestContext, paramMap);
        WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getPlugin();
        CommandParam param = (CommandParam) SerializationUtils.deSerializeFromBase64((String)paramMap.get("param"));
        WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper(reportPlugin);

        // A false result means an audited approval bill, or a submitted one with no rejection left
        // to handle.
        if (!checkReportProcessStatusAndApproveEdit(param, reportProcessHelper)) {
            // 报表编辑中，报表提交。报表打回候，允许编辑
            reportPlugin.itemClick(new ItemClickEvent(this, "btn_refresh", ""));
            //当前页面对应报表已经提交，不允许修改
            getView().showTipNotification(ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin", new Object[0]));
        } else {
            //来自按钮保存
            getView().getPageCache().put("isFromItemClickSave", "true");
            AbstractReportPlugin reportProcessPlugin = reportPlugin.getReportProcessPlugin();
            reportProcessPlugin.itemClick(new ItemClickEvent(this, "btn_save", ""));
            //保存后，确定报表状态。
            Long currentProcessId = IDUtils.toLong(getView().getPageCache().get("current_report_id"));
            // The process id is read from the page cache after the save click and is used both for
            // the reject-opinion update and for the style cache key below.
            reportProcessHelper.updateReportStatusAfterSave();
            //保存完，修改审批单-审批意见填写记录状态。
            ApproveUtils.getInstance().updateRejectOpinionStatus(currentProcessId, ApproveBillHelper.getAppBillIdFromPage(getView()));

            //恢复缓存中的单元格样式
            String remarkAdjRecord = this.getView().getPageCache().get("remarkAdjrecord" + currentProcessId);
            // Styles are stored Base64-serialized under remarkAdjrecord plus the process id; an
            // empty entry or an empty list leaves the grid styling as the save left it.
            if(StringUtils.isNotEmpty(remarkAdjRecord)){
                List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(remarkAdjRecord);
                if(CollectionUtils.isNotEmpty(lastAreaStyles)){
                    reportProcessPlugin.getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }

        }
    }

    /**
     * Returns whether the report may be saved; if no virtual report process exists for the param's
     * period, version, data type and org view, the answer is true.
     */
    private Boolean checkReportProcessStatusAndApproveEdit(CommandParam param, WorkbenchReportProcessHelper reportProcessHelper) {
        Long reportProcess = reportProcessHelper.getVirtualReportProcess(param.getPeriodId(), param.getVersionId(), param.getDatatypeId(), param.getOrgViewId());
        if (IDUtils.isNotNull(reportProcess)) {
            Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess, approveBillId);
            // An audited approval bill always blocks saving.
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())) {
                return false;
            }
            // A submitted bill allows saving only when a rejection must still be handled for this
            // approval id, which is how a sent-back report stays editable.
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.SUBMIT.getNumber())) {
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess, ApproveOptimization.getInstance().getApproveId(getView()));
            }
        }

        // Any other status, including no status, lets the save go ahead.
        return true;
    }

}
