package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Applies to the page what a background task of it gave back when its progress form closed.
 */
public class ViewPluginTaskHelper {
    /** The close callback id of the tasks started with ViewPluginAsyncDefaultTask. */
    public static final String DEFAULT_ASYNC_CLOSE_CALLBACK = "DEFAULT_ASYNC_CLOSE_CALLBACK";
    static final String ERROR_MSG = "errorMsg";
    static final String PAGE_ID = "pageId";
    static final String UPDATE_VIEW = "updateView";

    private ViewPluginTaskHelper() {
    }

    /** Shows the task's error, if any, and refreshes the page when the task asked for it. */
    public static void callBack(Object returnData, IFormView view) {
        if (!(returnData instanceof Map) || view == null) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) returnData;
        Object error = data.get(ERROR_MSG);
        if (error != null && !error.toString().isEmpty()) {
            view.showErrorNotification(error.toString());
        }
        if (Boolean.TRUE.equals(data.get(UPDATE_VIEW))) {
            view.updateView();
        }
    }

    /** Applies the result of a task started with the default close callback; false for other callbacks. */
    public static boolean defaultAsyncCallBack(ClosedCallBackEvent event, IFormView view) {
        if (event == null || !DEFAULT_ASYNC_CLOSE_CALLBACK.equals(event.getActionId())) {
            return false;
        }
        callBack(event.getReturnData(), view);
        return true;
    }
}
