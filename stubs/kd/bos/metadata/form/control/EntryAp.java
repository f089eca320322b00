// Stand-in for the host platform: the layout of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    public void setShowSeq(boolean showSeq) {
        features.put("showSeq", showSeq);
    }
}
