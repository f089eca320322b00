/*
 * Runs as a view-plugin job: after the base doExecute, it casts the task's plugin to
 * DimMappingImportPlugin and calls its taskImport.
 */
package kd.epm.eb.formplugin.mapping.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.mapping.DimMappingImportPlugin;

public class JobDimMemberMappingImportTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> taskParams) {
        super.doExecute(requestContext, taskParams);
        // The cast throws ClassCastException if the task carries any other plugin type.
        DimMappingImportPlugin plugin = (DimMappingImportPlugin) this.getPlugin();
        plugin.taskImport();
    }
}
