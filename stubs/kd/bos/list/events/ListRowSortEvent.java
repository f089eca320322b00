// Stand-in for the host platform: the user sorted the rows of a list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowSortEvent(Object source) {
        super(source);
    }
}
