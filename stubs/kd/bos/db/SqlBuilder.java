// Stand-in for the host platform: a SQL statement built in pieces, with its parameters.
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends SQL with the values of its "?" (a single collection stands for its values). */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            if (values.length == 1 && values[0] instanceof Collection) {
                params.addAll((Collection<?>) values[0]);
            } else {
                params.addAll(Arrays.asList(values));
            }
        }
        return this;
    }

    /** Appends "field IN (?, ...)" with the values as parameters (an empty set matches nothing). */
    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? new ArrayList<>() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" IN (");
        if (values == null || values.isEmpty()) {
            sql.append("NULL");
        } else {
            String sep = "";
            for (Object value : values) {
                sql.append(sep).append('?');
                params.add(value);
                sep = ",";
            }
        }
        sql.append(") ");
        return this;
    }

    /** Whether nothing was appended yet. */
    public boolean isEmpty() {
        return sql.toString().trim().isEmpty();
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        sql.append(other.sql);
        params.addAll(other.params);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
