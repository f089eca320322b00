// Stand-in for the host platform: read-only queries on entities, answered from the in-memory store.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** The records of the entity that meet every filter, each with the selected fields ("f", "a.b", "f as alias"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[][] fields = fields(selectFields);
        for (Map<String, Object> record : select(entityName, selectFields, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(type);
            for (String[] field : fields) {
                row.set(field[1], fieldValue(record, field[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The same query as a data set, with the selected fields (aliases as field names). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[][] fields = fields(selectFields);
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i][1];
        }
        List<Object[]> rows = new ArrayList<>();
        if (fields.length == 1 && fields[0][0].toLowerCase(Locale.ROOT).matches("count\\(.*\\)")) {
            // an aggregate count ("count(id)"): one row, how many records meet the filters
            rows.add(new Object[] {select(entityName, "", filters, orderBy, top).size()});
            return new ListDataSet(names, rows);
        }
        for (Map<String, Object> record : select(entityName, selectFields, filters, orderBy, top)) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = fieldValue(record, fields[i][0]);
            }
            rows.add(row);
        }
        return new ListDataSet(names, rows);
    }

    /** The ids of the records that meet every filter. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> record : select(entityName, filters, orderBy, top)) {
            ids.add(record.get("id"));
        }
        return ids;
    }

    /** The same, under a name for the query (algoKey) that the store does not need. */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !select(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    private static List<Map<String, Object>> select(String entityName, QFilter[] filters, String orderBy, int top) {
        return select(entityName, "", filters, orderBy, top);
    }

    /**
     * The matching records, in order. A record is one row per row of the entry that the fields,
     * filters or order name ("entry.field"); an empty entry gives one row without entry values.
     */
    private static List<Map<String, Object>> select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        for (String[] field : fields(selectFields + "," + (orderBy == null ? "" : orderBy.replaceAll("(?i)\\s+(asc|desc)\\b", "")))) {
            names.add(field[0]);
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            properties(filter, names);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : DataStore.records(entityName)) {
            for (Map<String, Object> row : expand(DataStore.joined(entityName, record), names)) {
                if (matches(row, filters)) {
                    found.add(row);
                }
            }
        }
        DataStore.sort(found, orderBy);
        return top < 0 || top >= found.size() ? found : found.subList(0, top);
    }

    /** Whether the record, or a row of an entry that the filters name, meets every filter. */
    public static boolean matchesAny(Map<String, Object> record, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            properties(filter, names);
        }
        return expand(record, names).stream().anyMatch(row -> matches(row, filters));
    }

    private static void properties(QFilter filter, List<String> names) {
        if (filter != null) {
            names.add(filter.getProperty());
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                properties(nest.getFilter(), names);
            }
        }
    }

    /**
     * The rows of a record for the fields that name an entry's field ("entry.field", "entry.subentry.field" through an
     * entry's rows, or an entry's field by its bare name): one per row of that entry, its values under "entry.field" and,
     * where the record has none of the name, under the bare name too (an empty entry gives one row without its values).
     */
    private static List<Map<String, Object>> expand(Map<String, Object> record, List<String> names) {
        return expand(record, names, new HashSet<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> expand(Map<String, Object> record, List<String> names, Set<String> expanded) {
        for (String name : names) {
            String head = entryOf(record, name, expanded);
            if (head != null) {
                expanded.add(head);
                List<Map<String, Object>> rows = new ArrayList<>();
                List<Object> entry = (List<Object>) DataStore.value(record, head);
                for (Object item : entry.isEmpty() ? Collections.singletonList(null) : entry) {
                    Map<String, Object> row = new LinkedHashMap<>(record);
                    if (item instanceof Map) {
                        ((Map<String, Object>) item).forEach((key, value) -> {
                            row.put(head + "." + key, value);
                            if (!record.containsKey(key) && !(value instanceof List)) {
                                row.put(key, value);
                            }
                        });
                    }
                    rows.addAll(expand(row, names, expanded));
                }
                expanded.remove(head);
                return rows;
            }
        }
        return Collections.singletonList(record);
    }

    /** The entry (rows of maps, not yet expanded) whose field the name is: its path ("entry", "entry.subentry"), or null. */
    @SuppressWarnings("unchecked")
    private static String entryOf(Map<String, Object> record, String name, Set<String> expanded) {
        if (name == null) {
            return null;
        }
        for (int dot = name.indexOf('.'); dot > 0; dot = name.indexOf('.', dot + 1)) {
            String head = name.substring(0, dot);
            if (!expanded.contains(head) && DataStore.value(record, head) instanceof List) {
                return head;
            }
        }
        if (name.indexOf('.') < 0 && DataStore.value(record, name) == null) {
            // a bare field of an entry's rows
            for (Map.Entry<String, Object> field : record.entrySet()) {
                if (!expanded.contains(field.getKey()) && field.getValue() instanceof List && ((List<Object>) field.getValue()).stream()
                        .anyMatch(row -> row instanceof Map && ((Map<String, Object>) row).keySet().stream().anyMatch(name::equalsIgnoreCase))) {
                    return field.getKey();
                }
            }
        }
        return null;
    }

    /** The value of a selected field of a record; a number or a quoted text selected as it is ("0 as dseq"). */
    private static Object fieldValue(Map<String, Object> record, String property) {
        if (property.matches("-?\\d+")) {
            return Integer.valueOf(property);
        }
        if (property.length() > 1 && property.startsWith("'") && property.endsWith("'")) {
            return property.substring(1, property.length() - 1);
        }
        return DataStore.value(record, property);
    }

    /** Each selected field as {property, name}. */
    private static String[][] fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        return fields.toArray(new String[0][]);
    }

    static boolean matches(Map<String, Object> record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }
}
