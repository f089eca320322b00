/*
 * Runs the organization allotment of a rule-control list as a background view-plugin task, handing
 * the plugin a collection read from the task parameters.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.portal.util.SerializationUtils;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;

public class RuleControlOrgAllotTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        super.doExecute(requestContext, params);

        RuleControlListPlugin plugin = (RuleControlListPlugin) this.getPlugin();

        // returnData is read as a Base64 string and deserialized; the result is cast, so a
        // serialized object of any other type fails with ClassCastException.
        String returnData = (String) params.get("returnData");
        DynamicObjectCollection userOrgCol = (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(returnData);

        plugin.doOrgAllotForm(userOrgCol);
    }
}
