// Stand-in for the host platform: the layout of a field: the field it shows and how.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    /** The statuses in which the field is locked ("new,edit,view"). */
    public void setLock(String lock) {
        features.put("lock", lock);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        features.put("quickAddNew", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        features.put("showTitle", showTitle);
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        features.put("fireUpdEvt", fireUpdEvt);
    }

    public void setFieldStyle(int fieldStyle) {
        features.put("fieldStyle", fieldStyle);
    }

    public void setLabelDirection(String labelDirection) {
        features.put("labelDirection", labelDirection);
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        features.put("fieldTextAlign", fieldTextAlign);
    }
}
