package kd.epm.eb.business.job.viewplugintask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * A plug-in whose slow actions run in a background task (ViewPluginAsyncDefaultTask).
 */
public interface IViewPluginAsyncTask {
    /** Runs the action that the task was started for. */
    void asyncTask(String actionId, Map<String, Object> paramMap);

    /** Starts the action in the background, with a progress form. */
    default void showAsyncForm(AbstractFormPlugin plugin, String actionId) {
        showAsyncForm(plugin, actionId, null, null);
    }

    /**
     * Starts the action in the background, with a progress form titled caption (the action id when
     * null); customParams reach asyncTask in its parameter map.
     */
    default void showAsyncForm(AbstractFormPlugin plugin, String actionId, String caption,
                               Map<String, String> customParams) {
        IFormView view = plugin.getView();
        Map<String, Object> params = new HashMap<>(16);
        if (customParams != null) {
            params.putAll(customParams);
        }
        params.put(AbstractViewPluginTask.TASK_PARAM,
                new ViewPluginTaskParam(view.getPageId(), plugin.getClass().getName(), false, actionId));
        String title = caption == null ? actionId : caption;
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(title);
        jobInfo.setCaption(title);
        jobInfo.setTaskClassname(ViewPluginAsyncDefaultTask.class.getName());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(title);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, ViewPluginTaskHelper.DEFAULT_ASYNC_CLOSE_CALLBACK));
        JobForm.dispatch(jobFormInfo, view);
    }
}
