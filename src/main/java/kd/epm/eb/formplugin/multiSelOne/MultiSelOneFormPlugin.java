package kd.epm.eb.formplugin.multiSelOne;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/** The form that lets the user pick one of several items; it returns the chosen item's key to its caller ("multiSelOne"). */
public class MultiSelOneFormPlugin {
    public static final String FORM_ID = "eb_multiselone";
    public static final String CALL_BACK_KEY = "multiSelOne";

    /** How to open the form on the items (key to text shown), with a title; the answer comes to the plug-in. */
    public static FormShowParameter getMultiSelOneFormShowPram(IFormPlugin plugin, Map<String, String> items,
            String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam("items", new LinkedHashMap<>(items));
        parameter.setCustomParam("title", title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALL_BACK_KEY));
        return parameter;
    }
}
