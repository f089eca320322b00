// Stand-in for the host platform: a data set over a collection of rows.
package kd.bos.algo.dataset.streamsource;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

public class CollectionDataSet extends ListDataSet {
    public CollectionDataSet(Environment environment, Collection<Object[]> rows, RowMeta meta) {
        super(meta, new ArrayList<>(rows));
    }
}
