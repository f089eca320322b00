/*
 * Handles the reload-data command. Before running, it asks WorkbenchReportViewHelper, under the
 * confirm_reload key, whether unsaved changes allow a reload, and only then defers to the base
 * class check. doExecute hands the reload command key to the base class's custom operation and
 * returns null instead of a map.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

public class ReloadDataClickEvt extends AbstractReportClickEvt {

    public ReloadDataClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) this.getParentPlugin();
        boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getFormView(), reportPlugin, "confirm_reload");
        // A false result stops the command before the base class check runs.
        if (!flag) {
            return false;
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        doReLoad();
        return null;
    }

    public void doReLoad(){
        doCustomOperation(ItemEvtEnum.REPORT_RELOADDATA_CLICK.getCmd());
    }
}
