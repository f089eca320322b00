/*
 * Wraps rows in an Iterator usable with try-with-resources. A null source gives no rows, and close
 * does nothing.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.Iterator;

/**
 * 多维库查询结果的逐行读取；关闭时释放查询
 */
public class ShrekOlapReader implements Iterator<Object[]>, AutoCloseable {
    private final Iterator<Object[]> rows;

    public ShrekOlapReader(Iterable<Object[]> rows) {
        // iterator() is taken once here, so the reader makes a single pass.
        this.rows = rows == null ? Collections.<Object[]>emptyIterator() : rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Object[] next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
