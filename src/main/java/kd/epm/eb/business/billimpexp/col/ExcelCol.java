package kd.epm.eb.business.billimpexp.col;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A column of a bill's import and export sheet: the field key (a path such as "account.number"),
 * its title, its position and whether it must be filled.
 */
public class ExcelCol implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private String title;
    private int colIndex;
    private boolean mustInput;

    public ExcelCol(String key, String title, int colIndex) {
        this.key = key;
        this.title = title;
        this.colIndex = colIndex;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColIndex() {
        return colIndex;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value of the column's field in the row, following the key path; null when missing. */
    public Object getVal(DynamicObject row) {
        Object value = row;
        for (String part : key.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject object = (DynamicObject) value;
            if (object.getDataEntityType().getProperty(part) == null) {
                return null;
            }
            value = object.get(part);
        }
        return value;
    }
}
