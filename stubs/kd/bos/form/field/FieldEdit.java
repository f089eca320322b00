// Stand-in for the host platform: the editor of a field of the form's model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;
    private String fieldKey;

    /** The field the editor edits: its own key unless set. */
    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMustInput(boolean mustInput) {
        state(getKey() + ".mustInput", mustInput);
    }

    /** Shows or hides the editor (in a row of its entry, or everywhere when the row is null). */
    public void setVisible(String rowKey, boolean visible) {
        state(getKey() + (rowKey == null ? "" : "[" + rowKey + "]") + ".visible", visible);
    }

    /** The property of the field in the form's model. */
    public IDataEntityProperty getProperty() {
        IDataModel model = getModel() != null ? getModel() : getView() != null ? getView().getModel() : null;
        return model != null ? model.getProperty(getFieldKey()) : new DynamicSimpleProperty(getFieldKey(), Object.class);
    }

    public void setCaption(LocaleString caption) {
        state(getKey() + ".caption", caption);
    }
}
