// Stand-in for the host platform: the layout of an entry grid, with the layouts of its fields (its columns).
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {
    public void setShowSeq(boolean showSeq) {
        features.put("showSeq", showSeq);
    }

    /** The grid's features with its columns' under "items" (and "columns"), when it has any. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (getItems().isEmpty()) {
            control.remove("items");
        } else {
            control.put("columns", control.get("items"));
        }
        return control;
    }
}
