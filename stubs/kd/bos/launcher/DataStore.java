// Stand-in for the host platform: the in-memory store of records per entity that the data services
// answer from. The launcher fills it from the run's input; a record's nested record is kept flat,
// under "field.property", with "field" holding the nested record's id. An entity whose table the run's SQL
// created keeps its records as that table's rows (column "f" and the field's name), as on the host.
package kd.bos.launcher;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DataStore {
    private static final Map<String, List<Map<String, Object>>> RECORDS = new LinkedHashMap<>();
    /** The ids that the store hands out to new records. */
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    /** What the run's data services did, in order ("saved: entity {record}", ...), for the launcher to print. */
    private static final List<String> DONE = new ArrayList<>();
    /** The tables of the entities whose records are the rows of a table that the run's SQL created. */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    /** The records of an entity, in the order they were added; the list itself, so a save can add to it. */
    public static synchronized List<Map<String, Object>> records(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Adds a record, flattening nested records. */
    public static synchronized void add(String entity, Map<String, Object> record) {
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", record, flat);
        if (flat.get("id") instanceof Long) {
            IDS.accumulateAndGet((Long) flat.get("id"), Math::max);
        }
        records(entity).add(flat);
    }

    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> record, Map<String, Object> flat) {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String key = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                Map<String, Object> nested = (Map<String, Object>) entry.getValue();
                flat.put(key, id(nested.get("id")));
                flatten(key + ".", nested, flat);
            } else if (entry.getValue() instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<Object>) entry.getValue()) {
                    if (row instanceof Map) {
                        Map<String, Object> flatRow = new LinkedHashMap<>();
                        flatten("", (Map<String, Object>) row, flatRow);
                        rows.add(flatRow);
                    } else {
                        rows.add(row);
                    }
                }
                flat.put(key, rows);
            } else {
                flat.put(key, key.equals("id") || key.endsWith(".id") ? id(entry.getValue()) : entry.getValue());
            }
        }
    }

    /** A copy of every record, for a transaction to restore on rollback. */
    public static synchronized Map<String, List<Map<String, Object>>> snapshot() {
        Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
        RECORDS.forEach((entity, records) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> record : records) {
                rows.add(copy(record));
            }
            copy.put(entity, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, List<Map<String, Object>>> snapshot) {
        RECORDS.clear();
        RECORDS.putAll(snapshot);
        TABLES.keySet().forEach(DataStore::writeTable);
    }

    /** The entity's records become the rows of its table (its rows join the records with the same id, the others are added). */
    public static synchronized void link(String entity, String table) {
        TABLES.put(entity, table);
        readTable(entity, false);
        writeTable(entity);
    }

    /** After the entity's records changed in place, its table (where it has one) holds them again. */
    public static synchronized void changed(String entity) {
        if (TABLES.containsKey(entity)) {
            writeTable(entity);
        }
    }

    /** After SQL changed the database, each linked entity's records are its table's rows again. */
    public static synchronized void readTables() {
        TABLES.keySet().forEach(entity -> readTable(entity, true));
    }

    /** Each row of the entity's table sets the fields of the record with its id (a new record if none); with all, a record without a row goes. */
    private static void readTable(String entity, boolean all) {
        List<Object> ids = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(Launcher.DB_URL); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select * from " + TABLES.get(entity))) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Object id = rs.getObject("fid");
                if (id == null) {
                    continue;
                }
                Map<String, Object> record = byId(entity, id);
                if (record == null) {
                    record = new LinkedHashMap<>();
                    records(entity).add(record);
                }
                ids.add(String.valueOf(id));
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String field = field(record, meta.getColumnLabel(i));
                    Object value = rs.getObject(i) instanceof Clob ? rs.getString(i) : rs.getObject(i);
                    if (field != null && (value != null || record.containsKey(field))) {
                        record.put(field, value);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (all) {
            records(entity).removeIf(record -> record.get("id") != null && !ids.contains(record.get("id").toString()));
        }
    }

    /** The entity's table holds its records: a row each, its columns set from the record's fields. */
    private static void writeTable(String entity) {
        String table = TABLES.get(entity);
        try (Connection connection = DriverManager.getConnection(Launcher.DB_URL); Statement statement = connection.createStatement()) {
            List<String> tableColumns = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    tableColumns.add(rs.getString("COLUMN_NAME"));
                }
            }
            statement.execute("delete from " + table);
            for (Map<String, Object> record : records(entity)) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (String column : tableColumns) {
                    String field = field(record, column);
                    if (field != null && record.containsKey(field) && !(record.get(field) instanceof List)) {
                        Object value = record.get(field);
                        columns.add(column);
                        // a check box is kept as '1' or '0' (the host's char(1) column)
                        values.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                                : value == null || value instanceof Number ? value : value.toString());
                    }
                }
                try (PreparedStatement insert = connection.prepareStatement("insert into " + table + " (" + String.join(", ", columns)
                        + ") values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
                    for (int i = 0; i < values.size(); i++) {
                        insert.setObject(i + 1, values.get(i));
                    }
                    insert.execute();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The record's field of a column ("f" and the field's name, regardless of case), or null. */
    private static String field(Map<String, Object> record, String column) {
        if (!column.toLowerCase(Locale.ROOT).startsWith("f")) {
            return null;
        }
        String name = column.substring(1).toLowerCase(Locale.ROOT);
        return record.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> record) {
        Map<String, Object> copy = new LinkedHashMap<>();
        record.forEach((key, value) -> {
            if (value instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<Object>) value) {
                    rows.add(row instanceof Map ? copy((Map<String, Object>) row) : row);
                }
                copy.put(key, rows);
            } else {
                copy.put(key, value);
            }
        });
        return copy;
    }

    /** Ids are kept as Long, as the platform's are. */
    private static Object id(Object value) {
        return value instanceof Integer || value instanceof Short ? Long.valueOf(((Number) value).longValue()) : value;
    }

    public static synchronized void clear() {
        RECORDS.clear();
        TABLES.clear();
        DONE.clear();
    }

    /** Notes what a data service did, for the launcher to print. */
    public static synchronized void done(String what) {
        DONE.add(what);
    }

    /** What the run's data services did so far, in order. */
    public static synchronized List<String> done() {
        return new ArrayList<>(DONE);
    }

    /**
     * A field's value in a record; "a.id" falls back to "a", which holds the id of the record in a. Field
     * names are matched regardless of case, as the host's ORM does.
     */
    public static Object value(Map<String, Object> record, String field) {
        if (!record.containsKey(field)) {
            field = record.keySet().stream().filter(field::equalsIgnoreCase).findFirst().orElse(field);
        }
        Object value = record.get(field);
        if (value == null && field.endsWith(".id") && !record.containsKey(field)) {
            value = record.get(field.substring(0, field.length() - 3));
        }
        return value;
    }

    /** Sorts records by "field [asc|desc], ..." (nulls first); a blank order keeps them as they are. */
    public static List<Map<String, Object>> sort(List<Map<String, Object>> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return records;
        }
        Comparator<Map<String, Object>> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<Map<String, Object>> next = (a, b) -> compare(value(a, field), value(b, field));
            if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        records.sort(order);
        return records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass().isInstance(b) ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** A new id, above every id the store has seen. */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** The records of the entity that meet the test. */
    public static synchronized List<Map<String, Object>> find(String entity, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : records(entity)) {
            if (test.test(record)) {
                found.add(record);
            }
        }
        return found;
    }

    /** The record of the entity with this id, or null. */
    public static synchronized Map<String, Object> byId(String entity, Object id) {
        for (Map<String, Object> record : records(entity)) {
            if (record.get("id") != null && id != null && record.get("id").toString().equals(id.toString())) {
                return record;
            }
        }
        return null;
    }

    /** Removes the records of the entity that meet the test; returns how many. */
    public static synchronized int remove(String entity, Predicate<Map<String, Object>> test) {
        int count = 0;
        for (Iterator<Map<String, Object>> it = records(entity).iterator(); it.hasNext();) {
            Map<String, Object> record = it.next();
            if (test.test(record)) {
                it.remove();
                DONE.add("deleted: " + entity + " " + record.get("id"));
                count++;
            }
        }
        if (count > 0 && TABLES.containsKey(entity)) {
            writeTable(entity);
        }
        return count;
    }

    /**
     * Writes a data entity to the store under its type's name: a new one (no id yet) gets an id and
     * is added, one with an id replaces the values of its record (or is added). Returns the record.
     */
    public static synchronized Map<String, Object> save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || "0".equals(id.toString())) {
            id = nextId();
            object.set("id", id);
        }
        Map<String, Object> record = toRecord(object);
        DONE.add("saved: " + entity + " " + record);
        Map<String, Object> old = byId(entity, id);
        if (old == null) {
            records(entity).add(record);
        } else {
            old.putAll(record);
        }
        if (TABLES.containsKey(entity)) {
            writeTable(entity);
        }
        return old == null ? record : old;
    }

    /** The flat record of a data entity: a referenced entity's id under "field", its values under "field.name". */
    public static Map<String, Object> toRecord(DynamicObject object) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                record.put(entry.getKey(), ref.getPkValue());
                for (Map.Entry<String, Object> nested : ref.values().entrySet()) {
                    if (!(nested.getValue() instanceof Collection) && !(nested.getValue() instanceof DynamicObject)) {
                        record.put(entry.getKey() + "." + nested.getKey(), nested.getValue());
                    }
                }
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null) {
                        row.set("id", nextId());
                    }
                    rows.add(toRecord(row));
                }
                record.put(entry.getKey(), rows);
            } else {
                record.put(entry.getKey(), value);
            }
        }
        return record;
    }

    /** A data entity of the entity's type from a record that may nest records (as the run's input does). */
    public static DynamicObject toObjectNested(String entity, Map<String, Object> record) {
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", record, flat);
        return toObject(entity, flat);
    }

    /**
     * The record with the fields of the records that its references hold by id, as the host joins them: a field that the
     * entity's metadata ("fields") makes a reference ("examine": 81, "ref:eb_examine") reads "examine.name" of that record.
     */
    public static synchronized Map<String, Object> joined(String entity, Map<String, Object> record) {
        Map<String, Object> joined = record;
        for (Map.Entry<String, String> reference : Launcher.references(entity).entrySet()) {
            Object id = value(record, reference.getKey());
            Map<String, Object> referenced = id == null || id instanceof List ? null : byId(reference.getValue(), id);
            if (referenced != null) {
                joined = joined == record ? new LinkedHashMap<>(record) : joined;
                for (Map.Entry<String, Object> field : referenced.entrySet()) {
                    if (!(field.getValue() instanceof List)) {
                        joined.putIfAbsent(reference.getKey() + "." + field.getKey(), field.getValue());
                    }
                }
            }
        }
        return joined;
    }

    /** A data entity of the entity's type from a record: "field.name" values go to a referenced entity in "field". */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(String entity, Map<String, Object> given) {
        Map<String, Object> record = joined(entity, given);
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        Map<String, DynamicObject> refs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String key = entry.getKey();
            int dot = key.indexOf('.');
            if (dot > 0) {
                String head = key.substring(0, dot);
                DynamicObject ref = refs.computeIfAbsent(head, h -> {
                    DynamicObject created = new DynamicObject(new DynamicObjectType(h));
                    created.set("id", record.get(h));
                    return created;
                });
                ref.set(key.substring(dot + 1), entry.getValue());
            } else if (entry.getValue() instanceof List) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : (List<Object>) entry.getValue()) {
                    if (row instanceof Map) {
                        DynamicObject item = toObject(key, (Map<String, Object>) row);
                        DynamicObject added = rows.addNew();
                        item.values().forEach(added::set);
                        added.setEntrySeq(rows.size()); // the host stores each row's sequence, read while the row sets none
                    }
                }
            } else if (!refs.containsKey(key)) {
                // a field that the entity's metadata makes multi-language loads as an OrmLocaleValue
                object.set(key, entry.getValue() instanceof String && Launcher.langField(entity, key)
                        ? new OrmLocaleValue((String) entry.getValue()) : entry.getValue());
            }
        }
        refs.forEach(object::set);
        return object;
    }
}
