package kd.epm.eb.common.applytemplatecolumn;

/** A column of a grid whose columns are built at run time: its field, title and how it is edited. */
public class BaseColumn {
    private FieldTypeEnum fieldtype;
    private String key;
    private String title;
    private boolean ignoreDB;
    private boolean ismustinput;
    private boolean enable = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    /** Whether the column's field is kept only on the page (not stored). */
    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public boolean isIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
