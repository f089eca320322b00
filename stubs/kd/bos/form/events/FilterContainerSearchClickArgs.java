// Stand-in for the host platform: a search in a list's filter container, with the values the user chose.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(SearchClickEvent source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public SearchClickEvent getSearchClickEvent() {
        return (SearchClickEvent) getSource();
    }

    /** The values by kind: "customfilter" (the common filter), "schemefilter", ... */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /** The common filter: the field names ("FieldName") and the values ("Value"). */
    @SuppressWarnings("unchecked")
    public Map<String, List<Object>> getCurrentCommonFilter() {
        Object custom = filterValues.get("customfilter");
        if (custom instanceof List && !((List<?>) custom).isEmpty()) {
            return (Map<String, List<Object>>) ((List<?>) custom).get(0);
        }
        return new LinkedHashMap<>();
    }

    /** The filter made of the common filter's values for this field ("FieldName" and "Value"), or null. */
    public QFilter getQFilter(String fieldName) {
        Object custom = filterValues.get("customfilter");
        if (!(custom instanceof List)) {
            return null;
        }
        for (Object item : (List<?>) custom) {
            Map<?, ?> filter = (Map<?, ?>) item;
            Object names = filter.get("FieldName");
            if (names instanceof List && ((List<?>) names).contains(fieldName) && filter.get("Value") instanceof List) {
                return new QFilter(fieldName, "in", filter.get("Value"));
            }
        }
        return null;
    }
}
