/*
 * Handles the exit command by asking the user to confirm closing all open reports and exiting.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

/**
 * @title 退出
 */
public class ExitClickEvt extends AbstractReportClickEvt{
    public ExitClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        String msg = ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]);
        // The confirm callback carries this command's own id back to the parent plugin. Nothing is
        // closed here, and null is returned at once.
        getFormView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(getCmd(), getParentPlugin()));
        return null;
    }
}
