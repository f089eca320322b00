package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The one-off upgrades done on the data (eb_updaterecord: number of the upgrade, model, dimension,
 * updated, updatetime), so that each runs once.
 */
public class UpdateRecordHelper {
    static final String ENTITY = "eb_updaterecord";

    public static boolean isUpdated(String number) {
        return QueryServiceHelper.exists(ENTITY,
                new QFilter("number", "=", number).and(new QFilter("updated", "=", Boolean.TRUE)).toArray());
    }

    /** Records that the upgrade (of the model and dimension, if given) was done or not. */
    public static void addRecord(String number, Long modelId, Long dimensionId, boolean updated) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("number", number);
        record.set("model", modelId);
        record.set("dimension", dimensionId);
        record.set("updated", updated);
        record.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
