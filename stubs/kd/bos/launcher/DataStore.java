// Stand-in for the host platform: the in-memory store of records per entity that the data services
// answer from. The launcher fills it from the run's input; a record's nested record is kept flat,
// under "field.property", with "field" holding the nested record's id.
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataStore {
    private static final Map<String, List<Map<String, Object>>> RECORDS = new LinkedHashMap<>();

    private DataStore() {
    }

    /** The records of an entity, in the order they were added; the list itself, so a save can add to it. */
    public static synchronized List<Map<String, Object>> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Adds a record, flattening nested records. */
    public static synchronized void add(String entity, Map<String, Object> record) {
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", record, flat);
        records(entity).add(flat);
    }

    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> record, Map<String, Object> flat) {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                Map<String, Object> nested = (Map<String, Object>) entry.getValue();
                flat.put(key, nested.get("id"));
                flatten(key + ".", nested, flat);
            } else {
                flat.put(key, entry.getValue());
            }
        }
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }
}
