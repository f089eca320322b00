/*
 * Re-declares the add methods to return this subclass, so calls chain without a cast, and adds a
 * count of the collected filters.
 */
package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件的收集：逐个加入，取出为数组（各条件之间为“且”）；即 kd.epm.eb.common.utils.QFBuilder
 */
public class QFBuilder extends kd.epm.eb.common.utils.QFBuilder {

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }

    @Override
    public QFBuilder add(QFilter filter) {
        super.add(filter);
        return this;
    }

    @Override
    public QFBuilder add(String property, String cp, Object value) {
        super.add(property, cp, value);
        return this;
    }

    /**
     * Builds the whole array on each call just to take its length.
     */
    public int size() {
        return toArray().length;
    }
}
