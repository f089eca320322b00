// Stand-in for the host platform: reads data entities from the in-memory store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    /**
     * Fills the referenced data entities of these ones from the store: a reference whose type names an
     * entity of the store gets the values of its record that it has not set.
     */
    public static void loadRefence(DynamicObject[] objects, IDataEntityType type) {
        for (DynamicObject object : objects) {
            for (Object value : object.values().values()) {
                if (value instanceof DynamicObject && ((DynamicObject) value).getPkValue() != null) {
                    DynamicObject reference = (DynamicObject) value;
                    Map<String, Object> record = DataStore.byId(reference.getDataEntityType().getName(), reference.getPkValue());
                    if (record != null) {
                        DataStore.toObject(reference.getDataEntityType().getName(), record).values()
                                .forEach((name, field) -> {
                                    if (reference.get(name) == null) {
                                        reference.set(name, field);
                                    }
                                });
                    }
                }
            }
        }
    }
}
