package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * The cancel of a submit from the Excel add-in: as the task page's, on its page on the server,
 * whose Excel view hands what it shows to the add-in.
 */
public class ExcelCommitCancel extends CommitCancel {

    public ExcelCommitCancel(IBgTaskExecutePlugin formPlugin) {
        super(formPlugin);
    }
}
