package kd.epm.eb.control.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * The columns of the control record tables.
 */
public class BgControlRecordUtils {
    private static final Map<String, String> DIM_FIELDS = new LinkedHashMap<>();

    static {
        DIM_FIELDS.put("Entity", "forgunitid");
        DIM_FIELDS.put("Account", "faccountid");
        DIM_FIELDS.put("BudgetPeriod", "fbgperiodid");
        DIM_FIELDS.put("Currency", "fcurrencyid");
        DIM_FIELDS.put("Version", "fversionid");
        DIM_FIELDS.put("AuditTrail", "fatid");
        DIM_FIELDS.put("ChangeType", "fctid");
        DIM_FIELDS.put("DataType", "fdtid");
        DIM_FIELDS.put("Metric", "fmetricid");
    }

    private BgControlRecordUtils() {
    }

    /** Column of each system dimension's member id, by dimension number. */
    public static Map<String, String> getBgMdRecordFields() {
        return new LinkedHashMap<>(DIM_FIELDS);
    }

    /** Adds the occupation period column to a record table made before it existed. */
    public static void checkExistOccPeriodByRecord(String table) {
        if (DB.exitsTable(BgControlUtils.EPM, table) && !DB.existColumn(BgControlUtils.EPM, table, "foccperiodid")) {
            DB.execute(BgControlUtils.EPM, "alter table " + table + " add foccperiodid bigint default 0 not null");
        }
    }

    /** The query of the model's control records: all columns of its record table. */
    public static StringBuilder getSql(BizModel model) {
        Long bizModelId = model.isEBByModel() ? null : model.getControlBusModelId();
        return new StringBuilder("select * from ").append(BgControlUtils.getBgControlRecordTable(model.getId(), bizModelId)).append(' ');
    }

    /** The column of each of the model's preset dimensions in its record table, by dimension number. */
    public static Map<String, String> getCommFields(BizModel model) {
        Map<String, String> fields = new LinkedHashMap<>(16);
        for (Dimension dimension : model.getDimensions()) {
            if (DIM_FIELDS.containsKey(dimension.getNumber())) {
                fields.put(dimension.getNumber(), DIM_FIELDS.get(dimension.getNumber()));
            }
        }
        return fields;
    }
}
