// Stand-in for the host platform: the layout of a vector icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {
    public void setfontClass(String fontClass) {
        features.put("fontClass", fontClass);
    }
}
