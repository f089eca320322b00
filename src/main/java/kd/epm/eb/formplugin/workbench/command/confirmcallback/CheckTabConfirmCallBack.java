/*
 * Resolves the save prompt shown when the user switches status tab on the report workbench. The
 * tab the user asked for is read from the page cache under checkReportTabId. Yes saves under the
 * box's callback id and switches only if the save succeeded, No switches without saving, and
 * Cancel puts the current tab back. Each switch is raised as a statusTabSelected event on the
 * parent plugin, which must be a WorkbenchReportPlugin for the casts to hold.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;

public class CheckTabConfirmCallBack extends AbstractReportCommand {
    public CheckTabConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        MessageBoxClosedEvent e = getMessageBoxClosedEvent();
        String callBackId = e.getCallBackId();
        String tabKey = getFormView().getPageCache().get("checkReportTabId");
        WorkbenchReportPlugin workbenchReportPlugin = (WorkbenchReportPlugin) getParentPlugin();
        if (e.getResult() == MessageBoxResult.Yes) {
            // When the save fails, no switch happens and checkReportTabId stays in the page cache.
            boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey(callBackId);
            if (saveSuccess) {
                workbenchReportPlugin.statusTabCustomEvent(new CustomEventArgs(new Object(), workbenchReportPlugin.getStatusTabControlKey(), "statusTabSelected", tabKey));
                // The pending tab key is cleared only once the switch event has been raised.
                getFormView().getPageCache().remove("checkReportTabId");
            }
        } else if (e.getResult() == MessageBoxResult.No) {
            workbenchReportPlugin.statusTabCustomEvent(new CustomEventArgs(new Object(), workbenchReportPlugin.getStatusTabControlKey(), "statusTabSelected", tabKey));
            getFormView().getPageCache().remove("checkReportTabId");
        } else if (e.getResult() == MessageBoxResult.Cancel) {
            IFormView formView = getFormView();
            // On Cancel, nothing is restored if no tab is selected. Otherwise the view is flagged
            // through setNoNeedSelectTab, and a statusTabSelected event carrying the current tab
            // key is sent to the customcontrolaplevel control.
            TabInfo tabInfo = TabManagerHelper.getReportTabManager(formView).getSelectedTabInfo();
            if (tabInfo == null) {
                return null;
            }
            TabManagerHelper.setNoNeedSelectTab(formView);
            ((WorkbenchReportPlugin) getParentPlugin()).customEvent(new CustomEventArgs(new Object(), "customcontrolaplevel", "statusTabSelected", tabInfo.getTabKey()));
        }
        return null;
    }
}
