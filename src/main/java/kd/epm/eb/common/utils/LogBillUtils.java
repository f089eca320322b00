/*
 * Returns a single row of the entity with the given fields and filters, by calling the platform's
 * QueryServiceHelper.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the product's log records. */
public class LogBillUtils {

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, fields, filters);
    }
}
