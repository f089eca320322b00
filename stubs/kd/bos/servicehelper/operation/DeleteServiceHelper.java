// Stand-in for the host platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the records of the entity that meet every filter; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.remove(entityName, record -> {
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Deletes the records of the type with these ids; returns how many. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.remove(type.getName(), record -> record.get("id") != null
                && Arrays.stream(pks).anyMatch(pk -> pk != null && pk.toString().equals(record.get("id").toString())));
    }
}
