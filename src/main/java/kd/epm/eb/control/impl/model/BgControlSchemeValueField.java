package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.enums.BillFieldTypeEmum;

/**
 * The value fields of control processes: for each (field type, operation) pair, the bill field
 * whose amount is taken.
 */
public class BgControlSchemeValueField {
    private final Map<Pair<String, String>, String> valueFields = new LinkedHashMap<>(8);

    public Map<Pair<String, String>, String> getValueFields() {
        return valueFields;
    }

    /**
     * Adds the value field of an operation of a control process; operations and value fields may
     * be comma separated lists of the same length. The first field given for a pair is kept.
     */
    public void addFromControlProcess(BillFieldTypeEmum type, String operations, String values) {
        if (operations == null || operations.trim().isEmpty()) {
            return;
        }
        String[] ops = operations.split(",");
        String[] vals = values == null ? new String[0] : values.split(",");
        for (int i = 0; i < ops.length; i++) {
            String op = ops[i].trim();
            if (op.isEmpty()) {
                continue;
            }
            String value = i < vals.length ? vals[i].trim() : (vals.length > 0 ? vals[vals.length - 1].trim() : null);
            valueFields.putIfAbsent(Pair.onePair(type.getIndex(), op), value);
        }
    }

    /** The pairs as a JSON array of {type, operation, valuefield}. */
    public String toJsonString() {
        JSONArray rows = new JSONArray();
        for (Map.Entry<Pair<String, String>, String> entry : valueFields.entrySet()) {
            JSONObject row = new JSONObject();
            row.put("type", entry.getKey().p1);
            row.put("operation", entry.getKey().p2);
            row.put("valuefield", entry.getValue());
            rows.add(row);
        }
        return rows.toJSONString();
    }

    /** Replaces the pairs with those of toJsonString's text; an empty text leaves none. */
    public void loadFromJson(String json) {
        valueFields.clear();
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        for (Object item : JSON.parseArray(json)) {
            JSONObject row = (JSONObject) item;
            valueFields.put(Pair.onePair(row.getString("type"), row.getString("operation")), row.getString("valuefield"));
        }
    }
}
