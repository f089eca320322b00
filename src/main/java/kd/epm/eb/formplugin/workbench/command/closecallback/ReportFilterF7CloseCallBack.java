/*
 * Handles the close of a report filter selection (F7) dialog. beforeExecute intercepts a "reset"
 * return by asking WorkbenchReportViewHelper to check for modifications, with a confirm whose
 * action id is the original id plus "$reset". When that check returns false, it caches the pending
 * operation under "filterdimCache" and returns false. doExecute passes the action id and return
 * data to handleFilterF7Return, which treats the action id as the filter field key. That method
 * looks up the key's dimension in the page-cached map and updates the field's display text.
 * doExecute returns null, not a map.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ReportFilterF7CloseCallBack extends AbstractReportCommand {
    public ReportFilterF7CloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        ClosedCallBackEvent closedCallBackEvent = getClosedCallBackEvent();
        if (closedCallBackEvent.getReturnData() instanceof String) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // Only the string "reset" is intercepted; other strings and other return types go
            // straight to the superclass check.
            if (returnData.equals("reset")) {
                WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin)getParentPlugin();
                boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(getFormView(),
                        reportPlugin,
                        closedCallBackEvent.getActionId() + "$reset");
                // A false result keeps the operation from the custom params in the page cache and
                // returns false instead of deferring to the superclass.
                if(!flag){
                    ((WorkbenchReportPlugin)getParentPlugin()).getPageCache().put("filterdimCache", param.getCustomParam().get("operation"));
                    return false;
                }
            }
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ClosedCallBackEvent closedCallBackEvent = getClosedCallBackEvent();
        String actionId = closedCallBackEvent.getActionId();
        handleFilterF7Return(actionId, closedCallBackEvent.getReturnData());
        return null;
    }

    /**
     * The key is used both to look up the dimension and as the model field name that receives the
     * display text.
     */
    public void handleFilterF7Return(String key, Object returnData) {
        if (returnData instanceof DynamicObjectCollection) {
            String filterToDimMapStr = getFormView().getPageCache().get("filterToDimCache");
            // The filter-to-dimension map lives serialized in the page cache under
            // "filterToDimCache"; a key with no mapped dimension leaves the field unchanged.
            Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            if (StringUtils.isEmpty(dimNumber)) {
                return;
            }
            // An empty selection clears the field and rebuilds the show name with null; otherwise
            // the text built from the selected members is written to the field.
            if (CollectionUtils.isEmpty((DynamicObjectCollection) returnData)) {
                getFormView().getModel().setValue(key, null);
                new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin()).buildFilterMemShowname(dimNumber, null);
            } else {
                String showText = new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin()).buildFilterMemShowname(dimNumber, (DynamicObjectCollection) returnData);
                getFormView().getModel().setValue(key, showText);
            }

        } else if (returnData instanceof String) {
            // A non-empty "initFilterChange" flag makes string returns change nothing.
            String initFilterChange = getFormView().getPageCache().get("initFilterChange");
            if (StringUtils.isNotEmpty(initFilterChange)) {
                return;
            }
            String filterToDimMapStr = getFormView().getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            // For a string return the show name is rebuilt from an empty collection and the field
            // value is left as it is; unlike the collection branch, this one has no check for an
            // empty dimension number.
            new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin()).buildFilterMemShowname(dimNumber, new DynamicObjectCollection());
        }
    }
}
