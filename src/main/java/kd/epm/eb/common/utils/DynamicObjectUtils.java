package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves of lists of data objects. */
public class DynamicObjectUtils {

    /** Writes the changed objects to their store. */
    public static void update(List<DynamicObject> objects) {
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.update(objects.toArray(new DynamicObject[0]));
        }
    }

    /** Saves the objects (new or changed) to their store. */
    public static void save(List<DynamicObject> objects) {
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
