/*
 * Handles the answer to a batch un-approve confirmation box. It passes the box result, the org
 * view from the command parameters, the BGM application number and a local-approve flag to the
 * shared ApproveOptimization instance, then refreshes the workbench. The refresh runs whatever the
 * answer was, since the approval routine is the one that receives the result.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class BatchUnApproveConfirmCallBack extends AbstractReportCommand{
	public BatchUnApproveConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent evt = getMessageBoxClosedEvent();
		// Only presence is tested: any cached value under isLocalApprove counts as local approval.
		boolean isLocalApprove = getFormView().getPageCache().get("isLocalApprove")!=null;
		Long orgViewId = param.getOrgViewId();
		ApproveOptimization.getInstance().batchUnAuditBills(getFormView(), evt.getResult(),orgViewId,ApplicationTypeEnum.BGM.getAppnum(),isLocalApprove);
		doRefreshOperation();
		return null;
	}
}
