// Stand-in for the host platform: a click on a cell of an entry grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int row;
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
