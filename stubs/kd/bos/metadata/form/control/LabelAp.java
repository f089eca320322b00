// Stand-in for the host platform: the layout of a label.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {
    public void setFontSize(int fontSize) {
        features.put("fs", fontSize);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        features.put("autoTextWrap", autoTextWrap);
    }

    /** The tips the label shows on hover. */
    public void setCtlTips(Tips tips) {
        features.put("ctlTips", tips);
    }

    public void setClickable(boolean clickable) {
        features.put("clickable", clickable);
    }
}
