package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

/** The page that opened a page, brought up to date after the page changed its data. */
public class CloseCallBackUtil {

    /** Refreshes the page of the id (a list: its rows are read again) and sends it to the client. */
    public static void reSetParentView(IFormView view, String parentPageId) {
        if (parentPageId == null || parentPageId.isEmpty()) {
            return;
        }
        IFormView parent = view.getView(parentPageId);
        if (parent != null) {
            parent.invokeOperation("refresh");
            view.sendFormAction(parent);
        }
    }
}
