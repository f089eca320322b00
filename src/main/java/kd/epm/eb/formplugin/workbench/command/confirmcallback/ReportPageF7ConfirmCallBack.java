/*
 * Passes the closed message-box event from the paging prompt straight to the report process
 * plugin's confirmCallBack, which decides what each answer means. The command itself returns null.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

/**
 * @description 翻页按钮回调
 */
public class ReportPageF7ConfirmCallBack extends AbstractReportCommand {

	public ReportPageF7ConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent e = this.getMessageBoxClosedEvent();
		getReportProcessPlugin().confirmCallBack(e);
		return null;
	}

}
