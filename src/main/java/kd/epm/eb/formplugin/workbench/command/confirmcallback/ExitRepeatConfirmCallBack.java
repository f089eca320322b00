/*
 * Answers the save prompt raised when exiting with unsaved edits. Yes saves under confirm_exit and
 * exits only if the save succeeds, Cancel stays on the form, and No or any other answer exits
 * without saving.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class ExitRepeatConfirmCallBack extends AbstractReportCommand {
    public ExitRepeatConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        boolean needRepeatConfirm = false;
        MessageBoxClosedEvent evt = getMessageBoxClosedEvent();
        if (evt.getResult().equals(MessageBoxResult.Yes)) {
            boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey("confirm_exit");
            if (!saveSuccess) {
                needRepeatConfirm = true;
            }
        } else if (evt.getResult().equals(MessageBoxResult.Cancel)) {
            needRepeatConfirm = true;
        }
        if (!needRepeatConfirm) {
            // A new ExitConfirmCallBack is built only to reuse its cache cleanup and close.
            // Calling doExit directly skips that class's Yes and modification checks.
            new ExitConfirmCallBack(getCmd(), getFormView(), getParentPlugin()).doExit();
        }
        return null;
    }
}
