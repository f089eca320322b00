package kd.epm.eb.common.applytemplatecolumn;

import kd.bos.form.field.ComboItem;
import java.util.List;

public class MeasureColumn {
    private FieldTypeEnum fieldtype;
    private String key;
    private String title;
    private boolean ignoreDB;
    private boolean ismustinput;
    private boolean enable;

    private List<ComboItem> enumdata;
    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setEnumdata(List<ComboItem> enumdata) {
        this.enumdata = enumdata;
    }
}
