// Stand-in for the host platform: a filter container's set-up.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    /** The columns of the common filter; plug-ins change them. */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The columns of the scheme filter; plug-ins change them. */
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
