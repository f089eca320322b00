// Stand-in for the host platform: an item of a combo field: a value and its caption.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;
    private LocaleString caption;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption == null ? value : value + " " + caption;
    }
}
