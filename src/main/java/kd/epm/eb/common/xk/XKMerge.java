package kd.epm.eb.common.xk;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** How the product's pages open as tabs: in the main window's tab area, under the caller's app. */
public final class XKMerge {

    private XKMerge() {
    }

    /** Opens the page in a new tab of the main window, under the given app. */
    public static void setMainNewTabPage(IFormView view, FormShowParameter parameter, String appId) {
        setNewTabPage(view, parameter, appId);
    }

    /** Opens the page in a new tab next to the view, under the given app (the view's app when none is given). */
    public static void setNewTabPage(IFormView view, FormShowParameter parameter, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String app = appId;
        if ((app == null || app.isEmpty()) && view != null && view.getFormShowParameter() != null) {
            app = view.getFormShowParameter().getAppId();
        }
        if (app != null && !app.isEmpty()) {
            parameter.setAppId(app);
        }
    }
}
