package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * RPA integrations (entity eb_rpa_integration).
 */
public class RpaIntegrationDao {

    private static final RpaIntegrationDao INSTANCE = new RpaIntegrationDao();

    public static RpaIntegrationDao getInstance() {
        return INSTANCE;
    }

    /** Whether the integration exports an interface package (zip) rather than an Excel file. */
    public boolean queryIsZipExport(long rpaInteId) {
        DynamicObject row = QueryServiceHelper.queryOne(RpaConstants.ENTITY_INTEGRATION, "id,type",
                new QFilter[]{new QFilter("id", "=", rpaInteId)});
        return row != null && RpaConstants.ExportType.ZIP.getValue().equals(row.getString("type"));
    }

    /** Whether another integration of the model has this number. */
    public boolean checkNumberExisted(Long id, Long modelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        if (id != null && id != 0L) {
            filter.and("id", "!=", id);
        }
        return QueryServiceHelper.exists(RpaConstants.ENTITY_INTEGRATION, new QFilter[]{filter});
    }
}
