/*
 * Un-approves the currently open report after the user confirms. The report id comes from the page
 * cache and is wrapped in a one-element set for the approve-bill helpers. A parent-organization
 * check runs first. Whether the approve bill exists then decides the path: a missing bill
 * un-audits the report locally, while an existing bill is refused if it has sub-bills and is
 * otherwise un-audited through the workflow path. Only a completed un-audit shows success and
 * refreshes the status.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * @description 取消已审批
 */
public class ReportUnApproveConfirmCallBack extends AbstractReportCommand {

	public ReportUnApproveConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	/**
	 * Un-approves the current report, refused when a parent organization has handled bills or the
	 * approve bill has sub-bills; nothing is done unless the user answered Yes.
	 */
	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		// Comparing with != is enough here because MessageBoxResult values are enum constants.
		if (MessageBoxResult.Yes != getMessageBoxClosedEvent().getResult()) {
			return null;
		}
		Long reportId = IDUtils.toLong(getFormView().getPageCache().get("current_report_id"));
		Set<Long> reportIds = new HashSet<>(1);
		reportIds.add(reportId);
		// This check runs before the approve bill is looked up, so a parent organization's
		// submitted or audited bills block both un-audit paths.
		boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper.hasHandledBillsForParentOrg(reportIds, param.getModelId(), param.getOrgViewId());
		if(hasHandledBillsForParentOrg) {
			getFormView().showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。", "ApproveOptimization_43",
					"epm-eb-formplugin", new Object[0]));
			return null;
		}
		// 判断审批单是否存在
		Long approveBillId = ApproveOptimization.getInstance().getApproveId(this.getFormView());
		// The approve bill id comes from the form view, and whether that record exists in
		// eb_approvebill picks between the local path and the workflow path.
		boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
		if (!existBill) {
			// 单据不存在直接取消已审
			ApproveBillServiceHelper.unauditReportsForLocal(reportIds);
		} else {
			Set<Long> approveBillIds = new HashSet<>(1);
			approveBillIds.add(approveBillId);
			boolean subBills = ApproveBillServiceHelper.hasSubBills(approveBillIds);
			if (subBills) {
				this.getFormView().showTipNotification(
						ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。", "ApproveOptimization_42",
								"epm-eb-formplugin", new Object[0]));
				return null;
			}
			// The workflow un-audit takes the bill and report sets together.
			ApproveBillServiceHelper.unauditReportsForWF(approveBillIds,reportIds);
		}
		getFormView().showSuccessNotification(
				ResManager.loadKDString("反审核成功", "ReportPreparationListPlugin_51",
						"epm-eb-formplugin", new Object[0]));
		// Runs the refresh_status custom operation so the form shows the report's changed approval
		// status.
		this.doCustomOperation("refresh_status");
		return null;
	}

}
