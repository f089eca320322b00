// Stand-in for the host platform: the user's search on a report's filter.
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SearchEvent(Object source) {
        super(source);
    }
}
