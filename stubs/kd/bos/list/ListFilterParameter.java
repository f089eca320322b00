// Stand-in for the host platform: the filter a list is opened with: filters and an order.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Keeps the filters and an order; a null filter list becomes an empty one, and toString adds the
 * order only when one is set.
 */
public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        if (qFilters != null) {
            this.qFilters = qFilters;
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** Makes the filter the only one. */
    public void setFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public String toString() {
        return qFilters + (orderBy == null ? "" : " order by " + orderBy);
    }
}
