/*
 * Handles the answer to the repeat-save prompt that guards another action. The event always goes
 * first to the report process plugin's confirmCallBack. The event's custom value then picks the
 * follow-up: a value starting with "tabicon_" selects a tab, and fixed values commit, exit,
 * refresh, reload, open the filter member picker, approve, or switch status or template category
 * tabs. These follow-ups run only when the answer is not Cancel. For the two tab checks, Cancel
 * instead puts the previously selected tab back. The target tab keys for those checks are read
 * from the page cache and removed after use.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.customstatustab.FrontMethodEnum;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.click.ReportApproveCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.report.ReloadDataClickEvt;
import kd.epm.eb.formplugin.workbench.event.report.ReportFilterF7ClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 保存重复确认：操作与保存一起执行
 */
public class SaveRepeatConfirmCallBack extends AbstractReportCommand {

	public SaveRepeatConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		this.repeatConfirmAction(this.getMessageBoxClosedEvent(), param);
		return null;
	}

	/**
	 * 回调事件 保存重复判断使用
	 *
	 * @param e 消息框关闭事件
	 * @param param 命令参数
	 */
	private void repeatConfirmAction(MessageBoxClosedEvent e, CommandParam param) {
		//报表
		this.getReportProcessPlugin().confirmCallBack(e);
		String repeatConfirmAction = e.getCustomVaule();
		// A null or empty custom value means only the save callback above runs.
		if (StringUtils.isNotEmpty(repeatConfirmAction)) {
			if (repeatConfirmAction.startsWith("tabicon_")) {
				// 切换 tab
				this.processTabSelect(e);
				return;
			}
			switch (repeatConfirmAction) {
				case "confirm_commit":
					// 提交
					this.processCommit(e, param);
					break;
				case "confirm_close":
					// 关闭
					this.processClose(e);
					break;
				case "confirm_exit":
					// 退出
					this.processExit(e);
					break;
				case "confirm_refresh":
					// 刷新
					this.processRefresh(e);
					break;
				case "confirm_reload":
					// 重新载入
					this.processReload(e);
					break;
				case "confirm_filterf7":
					// 筛选过滤条选成员
					this.processFilterF7(e);
					break;
				case "confirm_approve":
					//审批
					this.processApprove(e, param);
					break;

				case "callback_checkReportTab":
					// 点击状态tab时切换，选择是否保存，
					this.checkReportTab(e);
					break;
				case "callback_checkTemplatetTab":
					// 检查模板分类页签，带保存
					this.checkTemplateTab(e);
					break;
				// Unknown values do nothing beyond the save callback.
				default:
					break;
			}
		}
	}

	private void processTabSelect(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			String callBackId = e.getCustomVaule();
			// The tab operation is the text after the first "#"; for example, "tabicon_#report"
			// gives "report". With no "#", indexOf returns -1, so the whole value is used.
			String operation = callBackId.substring(callBackId.indexOf("#") + 1);
			WorkbenchReportViewHelper.selectTab(operation, getFormView(), getParentPlugin());
		}
	}

	private void checkReportTab(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) this.getParentPlugin();
		if (!result) {
			// 选择放弃，切到目标页签
			String tabKey = this.getFormView().getPageCache()
					.get("checkReportTabId");
			// Any answer other than Cancel means leave: the status tab switch is replayed as a
			// statusTabSelected custom event with the key cached when the prompt was shown. The
			// entry is then removed so a later callback cannot replay it.
			parentPlugin.statusTabCustomEvent(
					new CustomEventArgs(new Object(), parentPlugin.getStatusTabControlKey(), "statusTabSelected", tabKey));
			parentPlugin.getView().getPageCache().remove("checkReportTabId");
		} else {
			// 取消保存，切回原来页签
			TabInfo tabInfo = TabManagerHelper.getReportTabManager(this.getFormView()).getSelectedTabInfo();
			// With no selected tab there is nothing to focus, so the method returns.
			if (tabInfo == null)
				return;
			parentPlugin.invokeFrontMethod(FrontMethodEnum.FOCUS_STATUS_TAB, "customcontrolaplevel", tabInfo.getTabKey(),null, null);
		}
	}

	private void checkTemplateTab(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			//不保存设置
			WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) this.getParentPlugin();
			String tabKey = this.getFormView().getPageCache().get("checkTemplateCataTabId");
			// Opens the template category report for the cached tab key, then removes the key.
			parentPlugin.openTemplateCategoryReport(tabKey);
			parentPlugin.getView().getPageCache().remove("checkTemplateCataTabId");
		}
		else {
			//切回原来页签
			TabInfo tabInfo = TabManagerHelper.getTemplateCateTabManager(this.getFormView()).getSelectedTabInfo();
			if(tabInfo == null) {
				return;
			}
			// The flag is set first because selectTab and activeTab below move reportclasstab back
			// to the previously selected template category tab.
			TabManagerHelper.setNoNeedSelectTab(this.getFormView());
			Tab reporttab = (Tab) this.getFormView().getControl("reportclasstab");
			reporttab.selectTab(tabInfo.getTabKey());
			reporttab.activeTab(tabInfo.getTabKey());
		}
	}

	private void processCommit(MessageBoxClosedEvent e, CommandParam param) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			// Commits through the shared workbench commit helper under the btn_batchcommit key,
			// with false as its last flag.
			ReportCommandHelper.workbenchReportCommit(this.getFormView(), this.getParentPlugin(), param,
					"btn_batchcommit", false);
		}
	}

	private void processClose(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
	}

	private void processExit(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			// Exit, reload and filter-picker follow-ups reuse their own command classes, built on
			// the same command name, view and plugin.
			new ExitConfirmCallBack(this.getCmd(), this.getFormView(), this.getParentPlugin()).doExit();
		}
	}

	private void processRefresh(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			this.doRefreshOperation();
		}
	}

	private void processReload(MessageBoxClosedEvent e) {
		boolean result=e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			new ReloadDataClickEvt(this.getCmd(), this.getFormView(), this.getParentPlugin()).doReLoad();
		}
	}

	private void processFilterF7(MessageBoxClosedEvent e) {
		boolean result = e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			// The event's callback id is passed as the dimension key for the picker.
			new ReportFilterF7ClickEvt(this.getCmd(), this.getFormView(), this.getParentPlugin()).openF8(e.getCallBackId());
		}
	}

	// 审批
	private void processApprove(MessageBoxClosedEvent e, CommandParam param) {
		boolean result = e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
		if (!result) {
			// A new ReportApproveCommand under btn_approve runs with the same parameters, so
			// approval follows the save decision.
			new ReportApproveCommand("btn_approve", this.getFormView(), this.getParentPlugin()).doExecute(param);
		}
	}

}
