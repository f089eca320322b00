/*
 * Resolves the save prompt shown when the user opens another template category tab. The target tab
 * key is read from the page cache under checkTemplateCataTabId. Yes saves under the box's callback
 * id and opens the category report only if the save succeeded, No opens it without saving, and
 * Cancel re-selects the current category tab. Each open goes through the parent plugin, which must
 * be a WorkbenchReportPlugin.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;

public class CheckTemplateCataTabConfirmCallBack extends AbstractReportCommand{

    public CheckTemplateCataTabConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        MessageBoxClosedEvent e = getMessageBoxClosedEvent();
        String callBackId = e.getCallBackId();
        String tabKey = getFormView().getPageCache().get("checkTemplateCataTabId");
        WorkbenchReportPlugin workbenchReportPlugin = (WorkbenchReportPlugin) getParentPlugin();
        if (e.getResult() == MessageBoxResult.Yes) {
            // If the save fails, the category report is not opened and the cached tab key is kept.
            boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey(callBackId);
            if (saveSuccess) {
                workbenchReportPlugin.openTemplateCategoryReport(tabKey);
                getFormView().getPageCache().remove("checkTemplateCataTabId");
            }
        } else if (e.getResult() == MessageBoxResult.No) {
            workbenchReportPlugin.openTemplateCategoryReport(tabKey);
            getFormView().getPageCache().remove("checkTemplateCataTabId");
        } else if (e.getResult() == MessageBoxResult.Cancel) {
            IFormView formView = getFormView();
            // Cancel uses the template category tab manager, not the report tab manager. If no tab
            // is selected it returns without changing the view.
            TabInfo tabInfo = TabManagerHelper.getTemplateCateTabManager(formView).getSelectedTabInfo();
            if (tabInfo == null) {
                return null;
            }

            TabManagerHelper.setNoNeedSelectTab(formView);
            // The tab is both selected and activated on the reportclasstab control, so the control
            // shows the category that was current before the prompt.
            Tab reporttab = (Tab) formView.getControl("reportclasstab");
            reporttab.selectTab(tabInfo.getTabKey());
            reporttab.activeTab(tabInfo.getTabKey());
        }
        return null;
    }
}
