// Stand-in for the host platform: the set-up of a list's filter container.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerInitArgs(FilterContainerInitEvent source) {
        super(source);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return (FilterContainerInitEvent) getSource();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return getFilterContainerInitEvent().getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return getFilterContainerInitEvent().getSchemeFilterColumns();
    }
}
