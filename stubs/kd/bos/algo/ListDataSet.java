// Stand-in for the host platform: the in-memory data set that the stand-in's queries answer with.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.launcher.DataStore;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;
    /** Where orderBy keeps a row beside its values while it sorts. */
    private static final String ROW = " row";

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
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Object[] row : rows.subList(next, rows.size())) {
            Map<String, Object> record = new LinkedHashMap<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                record.put(meta.getFieldName(i).toLowerCase(), row[i]);
            }
            record.put(ROW, row);
            records.add(record);
        }
        DataStore.sort(records, String.join(",", fields).toLowerCase());
        List<Object[]> sorted = new ArrayList<>();
        records.forEach(record -> sorted.add((Object[]) record.get(ROW)));
        return new ListDataSet(meta, sorted);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> unique = new ArrayList<>();
        for (Object[] row : rows.subList(next, rows.size())) {
            if (seen.add(Arrays.asList(row))) {
                unique.add(row);
            }
        }
        return new ListDataSet(meta, unique);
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
            return Arrays.toString(values);
        }
    }
}
