/*
 * Runs the member import of a DimMemImportBasePlugin asynchronously by calling its taskImport
 * after the base doExecute; the task's plugin must be of that type or the cast fails.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.importplugin.DimMemImportBasePlugin;

public class DimMemberImportTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);
        DimMemImportBasePlugin plugin = (DimMemImportBasePlugin) this.getPlugin();
        plugin.taskImport();
    }


}
