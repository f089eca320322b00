/*
 * Runs as a view-plugin job: after the base doExecute, it casts the task's plugin to
 * DimMemberMappingListPlugin and calls its taskExport.
 */
package kd.epm.eb.formplugin.mapping.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.mapping.DimMemberMappingListPlugin;

public class JobDimMemberMappingExportTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> taskParams) {
        super.doExecute(requestContext, taskParams);
        // The cast throws ClassCastException if the task carries any other plugin type.
        DimMemberMappingListPlugin plugin = (DimMemberMappingListPlugin) this.getPlugin();
        plugin.taskExport();
    }

}
