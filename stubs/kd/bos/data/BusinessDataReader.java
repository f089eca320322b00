// Stand-in for the host platform: reads data entities from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }
}
