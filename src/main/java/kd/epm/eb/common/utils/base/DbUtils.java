package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.pojo.DbBatchPojo;

/** SQL helpers over the host's DB service (route "epm"). */
public class DbUtils {
    public static final DBRoute EPM_DBROUTE = DBRoute.of("epm");

    /** Runs the work in one transaction; any failure rolls it back and is thrown on. */
    public static void txHandle(Runnable work) {
        txHandle(null, work);
    }

    public static void txHandle(String name, Runnable work) {
        try (TXHandle tx = name == null ? TX.required() : TX.required(name)) {
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * "(1,2,3)" for an in-list of ids, "(null)" for none: the given SQL writes it into its text
     * (ids only, nothing quoted); OrmBuilder.where takes each id of it as a parameter.
     */
    public static String getInValueString(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "(null)";
        }
        return ids.stream().map(id -> String.valueOf(id.longValue())).collect(Collectors.joining(",", "(", ")"));
    }

    /** insert into table(f1,f2) values (?,?) */
    public static String getInsertSqlString(String table, List<String> fields) {
        return "insert into " + table + "(" + String.join(",", fields) + ") values ("
                + fields.stream().map(f -> "?").collect(Collectors.joining(",")) + ")";
    }

    /** The values of the fields, in the fields' order. */
    public static Object[] getParamObjectArray(List<String> fields, Map<String, Object> values) {
        Object[] params = new Object[fields.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = values.get(fields.get(i));
        }
        return params;
    }

    /** Each row as a map of its properties' values as text. */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection rows) {
        List<Map<String, String>> list = new ArrayList<>();
        if (rows == null) {
            return list;
        }
        for (DynamicObject row : rows) {
            Map<String, String> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                Object value = row.get(property.getName());
                map.put(property.getName(), value == null ? null : value.toString());
            }
            list.add(map);
        }
        return list;
    }

    /** The rows of the query, each as a map of column (lower case) to value. */
    public static List<Map<String, Object>> getRowMapList(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(algoKey, route, sql, params == null ? new Object[0] : params)) {
            RowMeta meta = ds.getRowMeta();
            for (Row row : ds) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    map.put(meta.getFieldName(i), row.get(i));
                }
                list.add(map);
            }
        }
        return list;
    }

    /** The rows of the query keyed by the text of one column. */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKey, DBRoute route, String sql,
            Object[] params, String keyColumn) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Map<String, Object> row : getRowMapList(algoKey, route, sql, params)) {
            Object key = row.get(keyColumn);
            map.put(key == null ? null : key.toString(), row);
        }
        return map;
    }

    /** Runs each batch, all in one transaction. */
    public static void executeBatch(DbBatchPojo... batches) {
        txHandle(() -> {
            for (DbBatchPojo batch : batches) {
                if (batch == null || batch.getParamArrayList() == null || batch.getParamArrayList().isEmpty()) {
                    continue;
                }
                DBRoute route = batch.getDbRoute() == null ? EPM_DBROUTE : batch.getDbRoute();
                DB.executeBatch(route, batch.getSqlString(), batch.getParamArrayList());
            }
        });
    }
}
