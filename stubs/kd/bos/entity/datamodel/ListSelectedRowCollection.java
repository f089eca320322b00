// Stand-in for the host platform: the rows chosen in a list or an F7.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
