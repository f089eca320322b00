// Stand-in for the host platform: a set of rows read once, from first to last.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** Whether the set has no rows. */
    boolean isEmpty();

    /** The rows not read yet, sorted by "field [asc|desc]" of each item. */
    DataSet orderBy(String[] fields);

    /** The rows not read yet, without repeats. */
    DataSet distinct();

    @Override
    void close();
}
