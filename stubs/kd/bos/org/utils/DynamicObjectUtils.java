// Stand-in for the host platform: helpers on data entities.
package kd.bos.org.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /** Copies the values of source to target, except the id. */
    public static void copy(DynamicObject source, DynamicObject target) {
        DataStore.toRecord(source).forEach((name, value) -> {
            if (!"id".equals(name) && name.indexOf('.') < 0) {
                target.set(name, source.get(name));
            }
        });
    }

    public static void save(Collection<DynamicObject> objects) {
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    public static void update(Collection<DynamicObject> objects) {
        SaveServiceHelper.update(objects.toArray(new DynamicObject[0]));
    }
}
