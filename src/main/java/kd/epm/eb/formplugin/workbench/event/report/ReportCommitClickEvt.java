/*
 * Handles the workbench report commit command. When the approval-bill selected-row check passes,
 * it only runs the custom refresh_status operation. Otherwise it reads the current report id from
 * the page cache. If a sort record is cached for that report, it shows a Yes/No confirm whose
 * answer goes back to the parent plugin under sortInfoConfirm. With no cached sort record, the
 * unsaved-change check may stop the command first; if it passes, the report is committed through
 * the report command helper.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作空间-报表事件
 * 报表提交
 */
public class ReportCommitClickEvt extends AbstractReportClickEvt {
	
	public ReportCommitClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin){
		super(cmd, formView, parentPlugin);
	}
	
	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		//单据审批的选中行
		if(ApproveOptimization.getInstance().checkSelectRowType(getFormView(),false)) {
			doCustomOperation("refresh_status");
		}else {//正常提交
			//修复报表数据顺序逻辑 
			Long reportId = IDUtils.toLong(getFormView().getPageCache().get("current_report_id"));
			// The cache key joins sortInfo with the report id, so each report keeps its own sort
			// record.
			String sortInfo = getFormView().getPageCache().get("sortInfo"+reportId);
			if (StringUtils.isNotEmpty(sortInfo)) {//数据修复
				//数据顺序被调整 是否保存后提交
				getFormView().showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, 
						new ConfirmCallBackListener("sortInfoConfirm", getParentPlugin()));
				//触发sortInfoConfirm 的确认操作
			} else {//不需要修复数据顺序
				WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
				// A false result from the unsaved-change check, tagged confirm_commit, ends the
				// command without committing.
				boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(getFormView(),reportPlugin,"confirm_commit");
				if (!flag) {
					return null;
				}
				ReportCommandHelper.workbenchReportCommit(getFormView(), getParentPlugin(), param, "btn_batchcommit", false);
			}
		}
		return null;
	}
	
}
