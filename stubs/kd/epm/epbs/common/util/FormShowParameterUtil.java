// Stand-in for the suite's shared services: builds the show parameter of a form.
package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class FormShowParameterUtil {
    /**
     * The parameter to show the form: how, under which caption (empty: the form's own), who hears its
     * close, which custom plug-in it also gets (or none) and its custom parameters.
     */
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption,
            CloseCallBack closeCallBack, String custPlugin, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        parameter.setCloseCallBack(closeCallBack);
        if (custPlugin != null && !custPlugin.isEmpty()) {
            parameter.addCustPlugin(custPlugin);
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
