package kd.epm.eb.olap.impl.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The cube's facts, kept in the in-memory H2 database through the host's DB: one row per cell of a
 * model's dataset, the cell named by its members ("Dim=member" pairs sorted by dimension, joined
 * by "|"), with a number (fvalue) or a text (ftext).
 */
public final class OlapFactTable {

    public static final String TABLE = "t_eb_olapfact";
    private static final DBRoute ROUTE = DBRoute.of("epm");
    private static volatile boolean ready;

    private OlapFactTable() {
    }

    /** Creates the facts table when it is missing. */
    public static void ensureTable() {
        if (!ready) {
            synchronized (OlapFactTable.class) {
                if (!ready) {
                    DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + TABLE + " (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, "
                        + "fmemberkey VARCHAR(4000) NOT NULL, fvalue DECIMAL(38,10), ftext VARCHAR(4000), "
                        + "PRIMARY KEY (fmodelid, fdatasetid, fmemberkey))");
                    ready = true;
                }
            }
        }
    }

    /** The key of a cell: its members sorted by dimension, "Dim=member" joined by "|". */
    public static String key(Map<String, String> members) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(members).entrySet()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The members of a cell key. */
    public static Map<String, String> members(String key) {
        Map<String, String> members = new LinkedHashMap<>();
        if (key != null && !key.isEmpty()) {
            for (String part : key.split("\\|")) {
                int i = part.indexOf('=');
                if (i > 0) {
                    members.put(part.substring(0, i), part.substring(i + 1));
                }
            }
        }
        return members;
    }

    /**
     * The cells of a dataset within a scope (dimension to allowed members; a dimension not in the
     * scope is not filtered), by cell key; a number cell gives a BigDecimal, a text cell a String.
     */
    public static Map<String, Object> query(Long modelId, Long datasetId, Map<String, ? extends Collection<String>> scope) {
        ensureTable();
        Map<String, Object> result = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("olapfact", ROUTE, "SELECT fmemberkey, fvalue, ftext FROM " + TABLE
                + " WHERE fmodelid = ? AND fdatasetid = ?", nz(modelId), nz(datasetId))) {
            for (Row row : ds) {
                String key = row.getString("fmemberkey");
                if (inScope(members(key), scope)) {
                    result.put(key, valueOf(row));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return result;
    }

    private static boolean inScope(Map<String, String> members, Map<String, ? extends Collection<String>> scope) {
        if (scope == null) {
            return true;
        }
        for (Map.Entry<String, ? extends Collection<String>> e : scope.entrySet()) {
            Collection<String> allowed = e.getValue();
            if (allowed == null || allowed.isEmpty()) {
                continue;
            }
            String member = members.get(e.getKey());
            if (member == null || !allowed.contains(member)) {
                return false;
            }
        }
        return true;
    }

    /** The value of one cell, or null. */
    public static Object get(Long modelId, Long datasetId, Map<String, String> members) {
        ensureTable();
        try (DataSet ds = DB.queryDataSet("olapfact", ROUTE, "SELECT fvalue, ftext FROM " + TABLE
                + " WHERE fmodelid = ? AND fdatasetid = ? AND fmemberkey = ?", nz(modelId), nz(datasetId), key(members))) {
            for (Row row : ds) {
                return valueOf(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return null;
    }

    private static Object valueOf(Row row) {
        Object value = row.get("fvalue");
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        return value != null ? value : row.getString("ftext");
    }

    /** Writes cells (members to value); a null value deletes the cell. Returns the number of cells written. */
    public static int save(Long modelId, Long datasetId, Map<Map<String, String>, Object> cells) {
        ensureTable();
        List<Object[]> merges = new ArrayList<>();
        List<Object[]> deletes = new ArrayList<>();
        for (Map.Entry<Map<String, String>, Object> e : cells.entrySet()) {
            String key = key(e.getKey());
            Object v = e.getValue();
            if (v == null || (v instanceof String && ((String) v).isEmpty())) {
                deletes.add(new Object[] {nz(modelId), nz(datasetId), key});
                continue;
            }
            BigDecimal number = toNumber(v);
            merges.add(new Object[] {nz(modelId), nz(datasetId), key, number, number == null ? v.toString() : null});
        }
        if (!merges.isEmpty()) {
            DB.executeBatch(ROUTE, "MERGE INTO " + TABLE + " (fmodelid, fdatasetid, fmemberkey, fvalue, ftext) KEY (fmodelid, fdatasetid, fmemberkey) "
                + "VALUES (?, ?, ?, ?, ?)", merges);
        }
        if (!deletes.isEmpty()) {
            DB.executeBatch(ROUTE, "DELETE FROM " + TABLE + " WHERE fmodelid = ? AND fdatasetid = ? AND fmemberkey = ?", deletes);
        }
        return merges.size() + deletes.size();
    }

    /** Deletes the cells of a dataset within a scope; the number deleted. */
    public static int delete(Long modelId, Long datasetId, Map<String, ? extends Collection<String>> scope) {
        Map<Map<String, String>, Object> cells = new LinkedHashMap<>();
        for (String key : query(modelId, datasetId, scope).keySet()) {
            cells.put(members(key), null);
        }
        return cells.isEmpty() ? 0 : save(modelId, datasetId, cells);
    }

    /** A number of a value (numbers, numeric text); null when it is not one. */
    public static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long nz(Long id) {
        return id == null ? 0L : id;
    }

    /** The members of every cell of a scope: the cartesian product of the scope's members. */
    public static List<Map<String, String>> expand(Map<String, ? extends Collection<String>> scope) {
        List<Map<String, String>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>());
        for (Map.Entry<String, ? extends Collection<String>> e : scope.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> partial : result) {
                for (String m : e.getValue()) {
                    Map<String, String> cell = new LinkedHashMap<>(partial);
                    cell.put(e.getKey(), m);
                    next.add(cell);
                }
            }
            result = next;
        }
        return result;
    }

}
