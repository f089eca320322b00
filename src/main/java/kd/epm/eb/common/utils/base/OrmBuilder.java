/*
 * Builds one select, update or delete statement for the table named after the class and runs it
 * through DB, with its values as an ordered parameter array. Each where method appends its
 * condition text to one buffer, joined by " and ", and adds that text's values to whereParams in
 * the same call, so placeholders and values stay in step. Read rows become new instances of the
 * class: each result column is matched to a field by fieldOf, and its value is converted to the
 * field's type. Nothing clears the conditions, so every query call reruns the same statement.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;

/**
 * A small SQL builder over one table, read into the ORM classes of kd.epm.eb.common.orm: the class
 * EbXxx maps to table t_eb_xxx, and column fname to the field name + type suffix (nameString,
 * modelLong...). Values always go in as parameters.
 */
public class OrmBuilder<T> {
    /**
     * Only one suffix is cut, the first that matches, so modelLong compares as model and
     * nameString as name.
     */
    private static final String[] SUFFIXES = {"String", "Long", "Integer", "Int", "Boolean", "Date", "BigDecimal"};
    /**
     * A bare or dotted name such as fname or t.fname, with no spaces, quotes or operators.
     */
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    /**
     * An in-list of whole numbers such as "(3,-7,12)", or "(null)"; a space after a comma makes
     * the match fail, and the whole text then goes in as one parameter.
     */
    private static final Pattern ID_LIST = Pattern.compile("\\((null|-?\\d+(,-?\\d+)*)\\)");

    private final Class<T> clazz;
    private final String table;
    /**
     * Serves twice: as the select list for reads and as the columns of the built set clause for
     * update.
     */
    private final List<String> fields = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereParams = new ArrayList<>();
    private final List<Object> setParams = new ArrayList<>();
    /**
     * When set, this is used as the set clause instead of one built from fields, and its values
     * come from setParams.
     */
    private String setSql;

    private OrmBuilder(Class<T> clazz) {
        this.clazz = clazz;
        String name = clazz.getSimpleName();
        // EbModel gives t_eb_model and Member gives t_eb_member; Locale.ROOT keeps the lowercasing
        // the same whatever the default locale.
        this.table = "t_eb_" + (name.startsWith("Eb") ? name.substring(2) : name).toLowerCase(Locale.ROOT);
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    /** The columns read (or, for update, written). */
    public OrmBuilder<T> field(String... columns) {
        fields.addAll(Arrays.asList(columns));
        return this;
    }

    /** The column to write on update. */
    public OrmBuilder<T> setColumnString(String column) {
        fields.add(column);
        return this;
    }

    /** The set clause of an update as written ("a=?,b=?"). */
    public OrmBuilder<T> setSqlString(String sql) {
        this.setSql = sql;
        return this;
    }

    /** The values of the set clause: a collection or an array. */
    public OrmBuilder<T> param(Object values) {
        // A collection or array adds each element; any other value, null included, adds one
        // parameter.
        setParams.addAll(flatten(values));
        return this;
    }

    /** A parameter of the where text appended by whereAppend. */
    public OrmBuilder<T> paramNumber(Object value) {
        // Adds no text, so these calls must follow the order of the "?" marks in the whereAppend
        // text they belong to.
        whereParams.add(value);
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        return condition(column + " = ?", value);
    }

    public OrmBuilder<T> whereNotEqual(String column, Object value) {
        return condition(column + " <> ?", value);
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        // A null or empty list gives 1 = 0, so no row matches instead of producing an invalid "in
        // ()"; whereNotIn gives 1 = 1, which matches every row.
        return in(column, values, "in", "1 = 0");
    }

    public OrmBuilder<T> whereNotIn(String column, Collection<?> values) {
        return in(column, values, "not in", "1 = 1");
    }

    /** Appends the words, joined by spaces, as one more condition. */
    public OrmBuilder<T> whereAppend(String... words) {
        // The words go into the SQL unchanged and add no parameters.
        and().append(String.join(" ", words));
        return this;
    }

    /**
     * A condition from a template: each "{}" takes the next argument. A column name goes in as
     * written; any other value as a parameter, an in-list of ids (DbUtils.getInValueString) as a
     * parameter for each id.
     */
    public OrmBuilder<T> where(String template, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // For a class with a field nameString, where("{} = {} and fid in {}", "fname", "abc",
        // "(1,2)") gives "fname = ? and fid in (?,?)" with the values abc, 1 and 2; fewer
        // arguments than placeholders throws, and extra arguments are ignored.
        while ((at = template.indexOf("{}", from)) >= 0) {
            text.append(template, from, at);
            Object value = args[arg++];
            // Only a String can be read as a column or an id list; any other type always becomes a
            // parameter.
            String written = value instanceof String ? (String) value : null;
            if (written != null && isColumn(written)) {
                text.append(written);
            } else if (written != null && ID_LIST.matcher(written).matches()) {
                String[] ids = written.substring(1, written.length() - 1).split(",");
                text.append('(');
                for (int i = 0; i < ids.length; i++) {
                    text.append(i == 0 ? "?" : ",?");
                    // Each id goes in as a Long, and the word null as an SQL null.
                    whereParams.add("null".equals(ids[i]) ? null : Long.valueOf(ids[i]));
                }
                text.append(')');
            } else {
                text.append('?');
                whereParams.add(dbValue(value));
            }
            from = at + 2;
        }
        text.append(template.substring(from));
        and().append(text);
        return this;
    }

    public List<T> toRowList() {
        List<T> list = new ArrayList<>();
        // With no field call this is select *, and every column that fieldOf can match is filled.
        String sql = "select " + (fields.isEmpty() ? "*" : String.join(",", fields)) + " from " + table + whereSql();
        try (DataSet ds = DB.queryDataSet(OrmBuilder.class.getName(), DbUtils.EPM_DBROUTE, sql, whereParams.toArray())) {
            RowMeta meta = ds.getRowMeta();
            for (Row row : ds) {
                list.add(fill(meta, row));
            }
        }
        return list;
    }

    /** The first row, or null. */
    public T getTarget() {
        List<T> list = toRowList();
        return list.isEmpty() ? null : list.get(0);
    }

    public Map<Long, T> toLongRowMap(String keyColumn) {
        Map<Long, T> map = new LinkedHashMap<>();
        for (T row : toRowList()) {
            // The key column is found through fieldOf, and its value must be a Number; when two
            // rows share a key, the later row replaces the earlier but keeps its place in the
            // order.
            Object key = valueOf(row, keyColumn);
            map.put(key == null ? null : ((Number) key).longValue(), row);
        }
        return map;
    }

    public Map<String, T> toStringRowMap(String keyColumn) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T row : toRowList()) {
            Object key = valueOf(row, keyColumn);
            map.put(key == null ? null : key.toString(), row);
        }
        return map;
    }

    /** update table set ... where ...; returns the count of rows changed. */
    public int update() {
        String set = setSql != null ? setSql : String.join(",", fields.stream().map(f -> f + "=?").toArray(String[]::new));
        List<Object> params = new ArrayList<>(setParams);
        // Set values come first because the set clause precedes the where clause in the SQL.
        params.addAll(whereParams);
        return DB.update(DbUtils.EPM_DBROUTE, "update " + table + " set " + set + whereSql(), params.toArray());
    }

    public int delete() {
        // With no condition added there is no where clause, so every row of the table is deleted.
        return DB.update(DbUtils.EPM_DBROUTE, "delete from " + table + whereSql(), whereParams.toArray());
    }

    private OrmBuilder<T> condition(String text, Object value) {
        and().append(text);
        whereParams.add(dbValue(value));
        return this;
    }

    private OrmBuilder<T> in(String column, Collection<?> values, String op, String whenEmpty) {
        if (values == null || values.isEmpty()) {
            and().append(whenEmpty);
            return this;
        }
        StringBuilder text = new StringBuilder(column).append(' ').append(op).append(" (");
        int i = 0;
        for (Object value : values) {
            text.append(i++ == 0 ? "?" : ",?");
            whereParams.add(dbValue(value));
        }
        and().append(text.append(')'));
        return this;
    }

    private StringBuilder and() {
        if (where.length() > 0) {
            where.append(" and ");
        }
        return where;
    }

    private String whereSql() {
        return where.length() == 0 ? "" : " where " + where;
    }

    /** Whether the text names a column of this table (fname for the field nameString). */
    private boolean isColumn(String text) {
        // Only the part after the last dot is tested, so t.fname counts as a column when the class
        // has a field such as nameString; a text like name or fxyz with no matching field goes in
        // as a parameter.
        String column = text.substring(text.lastIndexOf('.') + 1);
        return COLUMN.matcher(text).matches() && column.toLowerCase(Locale.ROOT).startsWith("f")
                && fieldOf(column) != null;
    }

    private static Object dbValue(Object value) {
        // This status enum is stored as its db status text; other enums go in by name, and
        // anything else as given.
        if (value instanceof EbBizrulesetStatusEnum) {
            return ((EbBizrulesetStatusEnum) value).getDbStatusString();
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private static List<Object> flatten(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) values));
        } else {
            list.add(values);
        }
        return list;
    }

    private T fill(RowMeta meta, Row row) {
        try {
            // The class needs a no-argument constructor; result columns without a matching field
            // are skipped.
            T target = clazz.getDeclaredConstructor().newInstance();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                Field field = fieldOf(meta.getFieldName(i));
                if (field != null) {
                    field.set(target, convert(row.get(i), field.getType()));
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object valueOf(T row, String column) {
        Field field = fieldOf(column);
        try {
            return field == null ? null : field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field for a column: fnotleafstoredim -> notLeafStoreDimString. */
    private Field fieldOf(String column) {
        // One leading f is dropped and case is ignored, so both fmodel and model find the field
        // modelLong.
        String key = column.toLowerCase(Locale.ROOT);
        if (key.startsWith("f")) {
            key = key.substring(1);
        }
        // Only fields declared in the class itself are searched, statics skipped, and the first
        // match is used.
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String name = field.getName();
            for (String suffix : SUFFIXES) {
                if (name.endsWith(suffix) && name.length() > suffix.length()) {
                    name = name.substring(0, name.length() - suffix.length());
                    break;
                }
            }
            if (name.toLowerCase(Locale.ROOT).equals(key)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            // A value that is not a Boolean is true only for 1 or true in any case; 0, yes or Y
            // give false.
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        }
        // A Date of any subclass, such as a timestamp, becomes a plain java.util.Date with the
        // same time.
        if (type == Date.class && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
