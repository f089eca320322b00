// Stand-in for the host platform: the object-relational mapper; the stand-in's works on the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class ORM {
    public static ORM create() {
        return new ORMImpl();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
