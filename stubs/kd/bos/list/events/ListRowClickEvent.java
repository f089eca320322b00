// Stand-in for the host platform: a click on a row of a list.
package kd.bos.list.events;

import java.util.EventObject;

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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
