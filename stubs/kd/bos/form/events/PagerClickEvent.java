// Stand-in for the host platform: a page change of a grid.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int pageRows;

    public PagerClickEvent(Object source, int pageRows) {
        super(source);
        this.pageRows = pageRows;
    }

    public int getPageRows() {
        return pageRows;
    }
}
