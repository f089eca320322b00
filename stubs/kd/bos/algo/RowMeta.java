// Stand-in for the host platform: the field names (and types) of a data set's rows.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] fields;
    private final DataType[] types;

    public RowMeta(String[] fields, DataType[] types) {
        this.fields = fields;
        this.types = types;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int index) {
        return fields[index];
    }

    /** The index of a field (case-insensitive), or -1. */
    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
