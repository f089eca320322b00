package kd.epm.eb.formplugin.customtree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.customtree.model.TreeModel;

/**
 * Sends the custom tree control (key "customtree") what to show.
 */
public final class CustomTreeEvent {

    public static final String CONTROL_KEY = "customtree";

    private static final CustomTreeEvent INSTANCE = new CustomTreeEvent();

    private CustomTreeEvent() {
    }

    public static CustomTreeEvent getInstance() {
        return INSTANCE;
    }

    /** Makes the control show this tree instead of the one it shows. */
    public void sendRebuild(IFormView view, TreeModel treeModel) {
        Object control = view.getControl(CONTROL_KEY);
        if (control instanceof CustomControl) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("method", "rebuild");
            data.put("args", treeModel);
            ((CustomControl) control).setData(data);
        }
    }
}
