// Stand-in for the host platform: read-only queries on entities, answered from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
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
        for (Map<String, Object> record : select(entityName, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(type);
            for (String[] field : fields) {
                row.set(field[1], DataStore.value(record, field[0]));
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
        for (Map<String, Object> record : select(entityName, filters, orderBy, top)) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = DataStore.value(record, fields[i][0]);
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

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.records(entityName).stream().anyMatch(record -> matches(record, filters));
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    private static List<Map<String, Object>> select(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> found = DataStore.sort(DataStore.find(entityName, record -> matches(record, filters)), orderBy);
        return top < 0 || top >= found.size() ? found : found.subList(0, top);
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
