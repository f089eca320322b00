// Stand-in for the host platform: a click on a list's search.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> fastQFilters = new ArrayList<>();
    private final List<Long> selectMainOrgIds = new ArrayList<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public SearchClickEvent(Object source) {
        super(source);
    }

    /** The main organizations (here: models) chosen in the filter. */
    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }

    /** The filter the user set up. */
    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
