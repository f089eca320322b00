// Stand-in for the host platform: the in-memory data set that the stand-in's queries answer with.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    /** Rows with the given field names. */
    public ListDataSet(String[] fields, List<Object[]> rows) {
        this(new RowMeta(fields, new DataType[fields.length]), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private static final class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            int index = meta.indexOf(field);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + field + " in " + meta);
            }
            return values[index];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public int size() {
            return values.length;
        }

        @Override
        public String toString() {
            return java.util.Arrays.toString(values);
        }
    }
}
