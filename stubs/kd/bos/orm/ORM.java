// Stand-in for the host platform: the object-relational mapper; the stand-in's works on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class ORM {
    public static ORM create() {
        return new ORMImpl();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    /** The rows of a data set from start (0-based), at most limit of them, as plain data entities. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("row");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        int index = 0;
        for (Row row : dataSet) {
            if (index++ < start) {
                continue;
            }
            if (limit >= 0 && rows.size() >= limit) {
                break;
            }
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                object.set(dataSet.getRowMeta().getFieldName(i), row.get(i));
            }
            rows.add(object);
        }
        return rows;
    }
}
