/*
 * Runs the account-member export of a DataSetListPlugin as an asynchronous view-plugin task, after
 * the base doExecute has run; the task's plugin must be a DataSetListPlugin or the cast fails.
 */
package kd.epm.eb.formplugin.dimension.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;

public class AccountMemberExportTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);
        DataSetListPlugin plugin = (DataSetListPlugin) this.getPlugin();
        plugin.doAccountExport();
    }

}
