package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * RPA export schemes (entity eb_rpa_scheme).
 */
public class RpaSchemeDao {

    private static final RpaSchemeDao INSTANCE = new RpaSchemeDao();

    public static RpaSchemeDao getInstance() {
        return INSTANCE;
    }

    /**
     * The scheme of a reporting task, loaded whole, with the period to export set on it (not saved).
     */
    public DynamicObject createRpaSchemeDy(DynamicObject task, DynamicObject period) {
        Object schemeId = task.get("scheme.id");
        if (schemeId == null && task.getDynamicObject("scheme") != null) {
            schemeId = task.getDynamicObject("scheme").getPkValue();
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, RpaConstants.ENTITY_SCHEME);
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_SCHEME);
            scheme.set("id", schemeId);
        }
        scheme.set("period", period);
        return scheme;
    }

    /** The status of each scheme (id, status). */
    public DynamicObjectCollection queryStatus(List<Long> schemeIds) {
        return QueryServiceHelper.query(RpaConstants.ENTITY_SCHEME, "id,status",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }
}
