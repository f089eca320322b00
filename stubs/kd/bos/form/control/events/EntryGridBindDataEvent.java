// Stand-in for the host platform: an entry grid binding a page of its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private boolean reloadRows;

    public EntryGridBindDataEvent(Object source, int startIndex) {
        super(source);
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setReloadRows(boolean reloadRows) {
        this.reloadRows = reloadRows;
    }
}
