// Stand-in for the host platform: an entry grid binding a page of its rows.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final List<RowDataEntity> rows;
    private boolean reloadRows;

    public EntryGridBindDataEvent(Object source, int startIndex, List<RowDataEntity> rows) {
        super(source);
        this.startIndex = startIndex;
        this.rows = rows;
    }

    /** The rows being bound, with their indexes. */
    public List<RowDataEntity> getRows() {
        return rows;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setReloadRows(boolean reloadRows) {
        this.reloadRows = reloadRows;
    }
}
