// Stand-in for the host platform: the layout of an entry grid: a container whose child layouts are its columns.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {
    public void setShowSeq(boolean showSeq) {
        features.put("showSeq", showSeq);
    }

    /** The grid's features with its columns (the child layouts) under "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", control.remove("items"));
        return control;
    }
}
