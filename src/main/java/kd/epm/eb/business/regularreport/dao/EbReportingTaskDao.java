/*
 * Thin data access for reporting tasks: a full load by id, a bulk load of chosen fields, and a
 * one-row flat query.
 */
package kd.epm.eb.business.regularreport.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the reporting tasks of regulatory reports (eb_reporting_task).
 */
public class EbReportingTaskDao {
    /**
     * Entity name used by every call in this class.
     */
    static final String ENTITY = "eb_reporting_task";

    private static final EbReportingTaskDao INSTANCE = new EbReportingTaskDao();

    public static EbReportingTaskDao getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public DynamicObject[] load(String fields, QFilter filter) {
        // A null filter becomes an empty filter array, so the load runs without conditions and
        // returns all tasks.
        return BusinessDataServiceHelper.load(ENTITY, fields, filter == null ? new QFilter[0] : filter.toArray());
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        // A null filter likewise queries without conditions.
        return QueryServiceHelper.queryOne(ENTITY, fields, filter == null ? new QFilter[0] : filter.toArray());
    }
}
