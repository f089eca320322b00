// Stand-in for the host platform: the base of a list column: a control of the list, on a field.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class AbstractListColumn extends Control implements IListColumn {
    private String fieldName;
    private String listFieldKey;
    private Boolean columnOrderAndFilter = Boolean.TRUE;
    private String textAlign;
    private LocaleString caption;
    private LocaleString width;
    private int visible = 11;

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setColumnOrderAndFilter(Boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public String toString() {
        return listFieldKey + (visible == 0 ? " (hidden)" : "");
    }
}
