package kd.epm.eb.formplugin.forecast;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;

/**
 * Sends the custom control of a page (key "customcontrolap") a method to run.
 */
public final class PredictCustomEvent {

    public static final String CONTROL_KEY = "customcontrolap";

    private static final PredictCustomEvent INSTANCE = new PredictCustomEvent();

    private PredictCustomEvent() {
    }

    public static PredictCustomEvent getInstance() {
        return INSTANCE;
    }

    /** Makes the control drop its waiting state after a request failed. */
    public void sendCleanEvent(IFormView view) {
        Object control = view.getControl(CONTROL_KEY);
        if (control instanceof CustomControl) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("method", "clean");
            data.put("args", null);
            ((CustomControl) control).setData(data);
        }
    }
}
