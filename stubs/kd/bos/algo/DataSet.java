// Stand-in for the host platform: a set of rows read once, from first to last.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();
}
