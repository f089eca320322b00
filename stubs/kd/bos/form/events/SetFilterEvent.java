// Stand-in for the host platform: a list setting the filter of its query.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }

    /** All the filters of the query: the list's, the plug-ins' and the data permission's. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        all.addAll(dataPermQFilters);
        return all;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
