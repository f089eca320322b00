// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] objects) {
        return SaveServiceHelper.save(type, objects);
    }
}
