/*
 * Opens the release alert form as a modal dialog with the pojo serialized to JSON. It also
 * registers the caller's close call back, so the caller decides what happens once the alert is
 * answered or dismissed.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/** The alert shown before releasing rules (eb_rule_release_alert): its title and message from the pojo. */
public class RuleReleaseAlertUtils {
    public static final String FORM_ID = "eb_rule_release_alert";

    public static void open(IFormView view, RuleReleaseAlertPojo ruleReleaseAlertPojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        // The key is the pojo class's full name, and the alert form has to read the parameter
        // under the same key.
        parameter.setCustomParam(RuleReleaseAlertPojo.class.getName(), JsonUtils.getJsonString(ruleReleaseAlertPojo));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
