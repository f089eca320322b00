package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A table of a detail: its columns and its rows of values. */
public class CommonShowDetailEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A column: its key, caption, type ("1" a bill field, "3" a dimension member) and the field or dimension it shows. */
    public static class Column implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String columnKey;
        private final String columnAlias;
        private final String columnType;
        private final String columnField;

        public Column(String columnKey, String columnAlias, String columnType, String columnField) {
            this.columnKey = columnKey;
            this.columnAlias = columnAlias;
            this.columnType = columnType;
            this.columnField = columnField;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getColumnAlias() {
            return columnAlias;
        }

        public String getColumnType() {
            return columnType;
        }

        public String getColumnField() {
            return columnField;
        }
    }

    private final List<Column> columns = new ArrayList<>();
    private final List<Object[]> datas = new ArrayList<>();

    public List<Column> getColumns() {
        return columns;
    }

    public List<Object[]> getDatas() {
        return datas;
    }
}
