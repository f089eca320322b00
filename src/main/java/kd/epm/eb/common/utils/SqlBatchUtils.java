package kd.epm.eb.common.utils;

import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.base.DbUtils;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/** SQL helpers for statements on many rows, on the host's DB service (route epm unless given). */
public class SqlBatchUtils {

    public static boolean hasTable(String table) {
        return hasTable(BgBaseConstant.epm, table);
    }

    public static boolean hasTable(DBRoute route, String table) {
        return table != null && DB.exitsTable(route, table);
    }

    /** Whether the table has a row of the model (fmodelid). */
    public static boolean hasEbData(String table, long modelId) {
        if (!hasTable(table)) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("hasEbData", BgBaseConstant.epm,
                "select 1 from " + table + " where fmodelid = ?", modelId)) {
            return ds.hasNext();
        }
    }

    /** The rows of the query, each as a map of column to value. */
    public static List<Map<String, Object>> batchQuery(SqlBuilder sql) {
        return DbUtils.getRowMapList("batchQuery", BgBaseConstant.epm,
                sql.getSQL(), sql.getParams());
    }

    /** count places for parameters: "?,?,?". */
    public static String getBatchParamsSql(int count) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.toString();
    }
}
