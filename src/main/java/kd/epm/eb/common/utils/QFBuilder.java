package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Collects query filters that all must hold (AND), to hand them to a query as an array. */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                add(filter);
            }
        }
        return this;
    }

    public QFBuilder add(Collection<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                add(filter);
            }
        }
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** Joins the filter with OR to all the filters so far, which then make one condition. */
    public QFBuilder or(QFilter filter) {
        QFilter all = toFilter();
        filters.clear();
        if (all == null) {
            add(filter);
        } else {
            filters.add(all.or(filter));
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** All the filters as one (the first ANDed with the others), or null when there is none. */
    public QFilter toFilter() {
        if (filters.isEmpty()) {
            return null;
        }
        QFilter first = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i));
        }
        filters.clear();
        filters.add(first);
        return first;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void clear() {
        filters.clear();
    }
}
