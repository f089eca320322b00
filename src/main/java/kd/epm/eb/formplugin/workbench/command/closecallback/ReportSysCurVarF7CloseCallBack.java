/*
 * Writes the members chosen on a SysCurVar F7 page into the field named by the close event's
 * action id. The field key is mapped to a dimension number through the serialized
 * sysCurVarToDimCache page entry, and the display text is built for that dimension from the
 * returned collection. Any other return, such as a String or null, changes nothing, and doExecute
 * returns null.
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

public class ReportSysCurVarF7CloseCallBack extends AbstractReportCommand {

    public ReportSysCurVarF7CloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // Adds no checks of its own and leaves the decision to the base class.
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        ClosedCallBackEvent closedCallBackEvent = getClosedCallBackEvent();
        String actionId = closedCallBackEvent.getActionId();
        handleSysCurVarF7Return(actionId, closedCallBackEvent.getReturnData());
        return null;
    }

    private void handleSysCurVarF7Return(String key, Object returnData) {
        if (returnData instanceof DynamicObjectCollection) {
            String filterToDimMapStr = getFormView().getPageCache().get("sysCurVarToDimCache");
            Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
            String dimNumber = filterToDimMap.get(key);
            // A field with no mapped dimension is skipped; unlike the filter callback, an empty
            // collection still goes to the helper and its text is written.
            if (StringUtils.isEmpty(dimNumber)) {
                return;
            }
            String showText = new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin()).buildSysCurVarMemShowName(dimNumber, (DynamicObjectCollection) returnData);
            getFormView().getModel().setValue(key, showText);
        }
    }
}
