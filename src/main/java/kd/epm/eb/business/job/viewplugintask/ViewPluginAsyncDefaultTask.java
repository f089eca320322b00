/*
 * Runs one background action: the base task reads the task parameter, and this calls asyncTask of
 * the starting page's plug-in with the action id and the whole parameter map, custom parameters
 * included.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Runs one action of a plug-in that implements IViewPluginAsyncTask, in the background.
 */
public class ViewPluginAsyncDefaultTask extends AbstractViewPluginTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        super.doExecute(requestContext, params);
        Object plugin = getPlugin();
        // The thrown message reaches the page as its error through the base execute.
        if (!(plugin instanceof IViewPluginAsyncTask)) {
            throw new IllegalStateException("plug-in does not run background actions: "
                    + (getTaskParam() == null ? null : getTaskParam().getPluginName()));
        }
        ((IViewPluginAsyncTask) plugin).asyncTask(getTaskParam().getActionId(), params);
    }
}
