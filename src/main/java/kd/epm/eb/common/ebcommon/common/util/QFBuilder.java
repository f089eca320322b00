package kd.epm.eb.common.ebcommon.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件的收集：逐个加入，取出为数组（各条件之间为“且”）
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public void clear() {
        filters.clear();
    }

    public int size() {
        return filters.size();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** 同 toArray */
    public QFilter[] toArrays() {
        return toArray();
    }
}
