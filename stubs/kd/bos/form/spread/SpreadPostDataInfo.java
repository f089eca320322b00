// Stand-in for the host platform: what a spreadsheet posts: the changed cells and the action to invoke.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams;

    /** The changed cells, each with "r", "c" and "v". */
    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    /** Posts one value. */
    public void setValues(LinkedHashMap<String, Object> value) {
        values = new ArrayList<>();
        values.add(value);
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
