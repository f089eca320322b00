// Stand-in for the host platform: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private int editStyle;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
