/*
 * Runs a rule-control export as a background view-plugin task: after the base task setup, it
 * fetches the task's plugin and calls its export.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;

public class RuleControlExportTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        super.doExecute(requestContext, params);

        // The cast throws ClassCastException if the task's plugin is not a RuleControlListPlugin.
        RuleControlListPlugin plugin = (RuleControlListPlugin) this.getPlugin();
        plugin.doExport();
    }
}
