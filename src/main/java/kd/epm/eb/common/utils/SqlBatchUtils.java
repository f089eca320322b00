package kd.epm.eb.common.utils;

/** SQL helpers for statements on many rows. */
public class SqlBatchUtils {

    /** count places for parameters: "?,?,?". */
    public static String getBatchParamsSql(int count) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return sql.toString();
    }
}
