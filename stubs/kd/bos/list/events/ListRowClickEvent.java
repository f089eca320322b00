// Stand-in for the host platform: a click on a row of a list.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int row;
    private boolean cancel;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    /** The row clicked, with its primary key; null when the row is not on the page. */
    public ListSelectedRow getCurrentListSelectedRow() {
        if (!(getSource() instanceof BillList)) {
            return null;
        }
        Object pk = ((BillList) getSource()).getFocusRowPkId();
        return pk == null ? null : new ListSelectedRow(pk);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
