// Stand-in for the host platform: read-only queries on entities, answered from the in-memory store.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** The records of the entity that meet every filter, each with the selected fields ("f", "a.b", "f as alias"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Map<String, Object> record : DataStore.records(entityName)) {
            if (!matches(record, filters)) {
                continue;
            }
            DynamicObject row = new DynamicObject(type);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                if (!parts[0].isEmpty()) {
                    row.set(parts.length > 1 ? parts[1] : parts[0], record.get(parts[0]));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.records(entityName).stream().anyMatch(record -> matches(record, filters));
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    private static boolean matches(Map<String, Object> record, QFilter[] filters) {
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
