package kd.epm.eb.common.utils.base;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.NotificationException;

/** Shows a notification raised as an exception. */
public class NotificationUtils {

    public static void showNotification(IFormView view, NotificationException exception) {
        view.showTipNotification(exception.getMessage());
    }
}
