/*
 * Handles the report refresh command. beforeExecute runs the unsaved-change check tagged
 * confirm_refresh and stops the command when it returns false; otherwise it defers to the base
 * check. doExecute then performs the refresh operation.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

/**
 * 工作空间--报表 事件
 * 刷新报表
 */
public class ReportRefreshClickEvt extends AbstractReportClickEvt{
	public ReportRefreshClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin){
		super(cmd, formView, parentPlugin);
	}

	/**
	 * 判断是否有修改没保存 弹框确认取消
	 */
	@Override
	public boolean beforeExecute(CommandParam param) {
		// The parent plugin must be a WorkbenchReportPlugin; any other type makes this cast throw
		// ClassCastException.
		WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
		boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(getFormView(),reportPlugin,"confirm_refresh");
		if (!flag) {
			return false;
		}
		return super.beforeExecute(param);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		doRefreshOperation();
		return null;
	}
}
