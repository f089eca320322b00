/*
 * Runs the base view-plugin task setup with the given request context and parameters, then casts
 * the task's plugin to EntityAdjustPlugin and calls its submit callback.
 */
package kd.epm.eb.formplugin.dimension.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.dimension.EntityAdjustPlugin;

public class EntityAdjustTask extends AbstractViewPluginTask {
	@Override
	public void doExecute(RequestContext requestContext, Map<String, Object> params) {
		super.doExecute(requestContext, params);
		EntityAdjustPlugin plugin = (EntityAdjustPlugin)getPlugin();
		plugin.callBack_submit();
	}
}
