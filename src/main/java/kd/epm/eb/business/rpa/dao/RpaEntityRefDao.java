package kd.epm.eb.business.rpa.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * The orgs of an RPA integration and the JQ unit (number, name, report type) each one reports as
 * (entity eb_rpa_entityref).
 */
public class RpaEntityRefDao {

    private static final RpaEntityRefDao INSTANCE = new RpaEntityRefDao();
    private static final String FIELDS = "id,rpainte,entity,entity.id,entity.number,entity.name,view,number,name,reporttype";

    public static RpaEntityRefDao getInstance() {
        return INSTANCE;
    }

    /** All org references of an integration. */
    public DynamicObjectCollection queryData(Long rpaInteId) {
        return QueryServiceHelper.query(RpaConstants.ENTITY_ENTITY_REF, FIELDS,
                new QFilter[]{new QFilter("rpainte", "=", rpaInteId)}, "number");
    }

    /** The reference of one org in an integration, or null. */
    public DynamicObject load(Long entityId, long rpaInteId) {
        QFilter filter = new QFilter("rpainte", "=", rpaInteId).and("entity", "=", entityId);
        return QueryServiceHelper.queryOne(RpaConstants.ENTITY_ENTITY_REF, FIELDS, new QFilter[]{filter});
    }

    /** Org id to the dimension view its member was picked from, for the given orgs. */
    public Map<Long, Long> loadEntityView(Long rpaInteId, List<Long> entityIds) {
        QFilter filter = new QFilter("rpainte", "=", rpaInteId).and("entity", "in", entityIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(RpaConstants.ENTITY_ENTITY_REF, "entity,view", new QFilter[]{filter});
        Map<Long, Long> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            result.put(row.getLong("entity"), row.getLong("view"));
        }
        return result;
    }
}
