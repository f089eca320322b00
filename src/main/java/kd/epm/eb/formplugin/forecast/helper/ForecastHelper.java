package kd.epm.eb.formplugin.forecast.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The forecast page (eb_forecast) of a report page: shown in the page's panel "forecastpanel" or in
 * a floating window.
 */
public class ForecastHelper {
    static final String FORM = "eb_forecast";
    static final String PANEL = "forecastpanel";

    private ForecastHelper() {
    }

    /** Reopens the forecast page with its custom params, floating when data is "float", else in its panel. */
    public static void switchFloating(String data, Map<String, Object> param, IFormView view, IFormPlugin plugin) {
        boolean floating = "float".equals(data);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParams(param == null ? new HashMap<>(4) : new HashMap<>(param));
        parameter.getOpenStyle().setShowType(floating ? ShowType.Floating : ShowType.InContainer);
        if (!floating) {
            parameter.getOpenStyle().setTargetKey(PANEL);
        }
        view.setVisible(!floating, PANEL);
        view.showForm(parameter);
    }
}
