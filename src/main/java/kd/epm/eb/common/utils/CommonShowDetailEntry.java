package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

        /** A column; a control log read from its JSON makes its columns so. */
        @JsonCreator
        public Column(@JsonProperty("columnKey") String columnKey, @JsonProperty("columnAlias") String columnAlias,
                @JsonProperty("columnType") String columnType, @JsonProperty("columnField") String columnField) {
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
