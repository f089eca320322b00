package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;

/**
 * Cell mappings of the sheet mappings of an RPA integration (entity eb_rpa_cellmapping).
 */
public class RpaIntegrationCellDao {

    private static final RpaIntegrationCellDao INSTANCE = new RpaIntegrationCellDao();

    public static RpaIntegrationCellDao getInstance() {
        return INSTANCE;
    }

    /** The cell mapping of a sheet mapping; an empty one (no areas) when none is stored. */
    public RpaIntegrationCell load(long rpaInteId, Long sheetId) {
        QFilter filter = new QFilter("rpainte", "=", rpaInteId).and("sheetmapping", "=", sheetId);
        DynamicObject row = QueryServiceHelper.queryOne(RpaConstants.ENTITY_CELL, "id,refdata", new QFilter[]{filter});
        RpaIntegrationCell cell = new RpaIntegrationCell();
        cell.setRpaInteId(rpaInteId);
        cell.setSheetId(sheetId);
        if (row != null) {
            cell.setId(row.getLong("id"));
            cell.setRefData(row.getString("refdata"));
        }
        return cell;
    }
}
