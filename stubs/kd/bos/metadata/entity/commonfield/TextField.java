// Stand-in for the host platform: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {
    private int editStyle;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
