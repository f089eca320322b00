// Stand-in for the host platform: items removed from an F7's selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** What was removed: the item's value, or all of them. */
    public Object getParam() {
        return param;
    }
}
