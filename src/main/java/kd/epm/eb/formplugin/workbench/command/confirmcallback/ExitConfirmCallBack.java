/*
 * Closes the report workbench after an exit confirmation. beforeExecute lets execution continue
 * only when the user answered Yes and the unsaved-change check passes, then defers to the base
 * checks. doExecute then clears the report process helper's relation and adjust caches and closes
 * the view. doExit is public and is also called directly by ExitRepeatConfirmCallBack, which
 * bypasses beforeExecute.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

public class ExitConfirmCallBack extends AbstractReportCommand {
    public ExitConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        MessageBoxClosedEvent evt = getMessageBoxClosedEvent();
        if (!evt.getResult().equals(MessageBoxResult.Yes)) {
            return false;
        }
        WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // The modification check runs under the confirm_exit key. A false result stops the exit
        // here, before the caches are touched.
        boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(getFormView(), reportPlugin, "confirm_exit");
        if (!flag) {
            return false;
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        doExit();
        return null;
    }

    public void doExit() {
        WorkbenchReportProcessHelper reportProcessHelper = getReportProcessHelper();
        reportProcessHelper.removeRelationCache();
        reportProcessHelper.clearAdjustCache();
        getFormView().close();
    }
}
