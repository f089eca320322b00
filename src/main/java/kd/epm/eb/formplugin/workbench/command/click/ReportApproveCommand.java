/*
 * Opens the approval page for the approval bill tied to the current workbench view. doExecute
 * looks up the bill id from the view and queries its fields. When the bill exists, it hands the
 * bill and the cached current report id to ApproveOptimization to check and show the approval
 * page; it returns null in every case.
 */
package kd.epm.eb.formplugin.workbench.command.click;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * <报表审批命令>
 */
public class ReportApproveCommand extends AbstractReportCommand {

	public ReportApproveCommand(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		Long approveBillId = ApproveOptimization.getInstance().getApproveId(getFormView());
		String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
		// A missing bill returns at once and no page opens.
		DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", approveBillId)});
		if (approveBill == null){
			return null;
		}

		// The report id comes from page cache key "current_report_id".
		Long reportId = IDUtils.toLong(getFormView().getPageCache().get("current_report_id"));

		//直接加载审批页面
		Map<Long, DynamicObject> approveBillMap = new HashMap<>(1);
		approveBillMap.put(approveBillId, approveBill);
		ApproveOptimization.getInstance().checkAuditAndShowApprovePage(getFormView(), new int[1], Collections.singletonList(approveBillId),
				Collections.singletonList(reportId), approveBillMap, "", getParentPlugin().getPluginName(), param.getModelId(), false, true);

		return null;
	}
}
