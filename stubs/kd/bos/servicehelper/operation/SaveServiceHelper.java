// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;

public class SaveServiceHelper {
    /** Saves each data entity (a new one gets an id) and returns them. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
        return objects;
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object object : objects) {
            DataStore.save((DynamicObject) object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        DataStore.save(object);
    }
}
