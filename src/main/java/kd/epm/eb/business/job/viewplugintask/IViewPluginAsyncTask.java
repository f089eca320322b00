package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

/**
 * A plug-in whose slow actions run in a background task (ViewPluginAsyncDefaultTask).
 */
public interface IViewPluginAsyncTask {
    /** Runs the action that the task was started for. */
    void asyncTask(String actionId, Map<String, Object> paramMap);
}
