package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * Opens the alert page (form eb_dynamic_alert) as a modal dialog; the alert's content travels as
 * JSON in the custom parameter named after the DynamicAlertPojo class.
 */
public class DynamicAlertUtils {
    static final String ALERT_FORM = "eb_dynamic_alert";

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo alert) {
        openDynamicAlert(view, alert, null);
    }

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo alert, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ALERT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (alert.getPageTitleString() != null) {
            parameter.setCaption(alert.getPageTitleString());
        }
        parameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(alert));
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }
}
