// Stand-in for the host platform: the filters a list shows its records with.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();

    /** The list's filters; callers add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Makes this filter the only one. */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
