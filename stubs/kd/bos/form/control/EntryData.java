// Stand-in for the host platform: the rows an entry grid shows: the entry's rows from the form's model.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
        data.put("rowcount", dataEntitys.length);
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** What the grid sends to the client about its rows: "rowcount". */
    public Map<String, Object> getData() {
        return data;
    }

    /** The index after the last row shown. */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
