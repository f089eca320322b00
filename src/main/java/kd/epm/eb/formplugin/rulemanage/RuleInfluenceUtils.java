/*
 * Opens the rule influence form as a modal dialog and hands it the pojo serialized to JSON. No
 * close call back is set, so the caller is not told when the dialog closes.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/** Shows what a rule affects (eb_rule_influence): the templates, accounts and entities of the pojo. */
public class RuleInfluenceUtils {
    public static final String FORM_ID = "eb_rule_influence";

    public static void open(IFormView view, RuleInfluenceModelPojo ruleInfluenceModelPojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        // The key is the pojo class's full name, so the opened form must read the custom parameter
        // under that same key.
        parameter.setCustomParam(RuleInfluenceModelPojo.class.getName(), JsonUtils.getJsonString(ruleInfluenceModelPojo));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
