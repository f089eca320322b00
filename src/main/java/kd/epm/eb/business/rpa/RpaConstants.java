package kd.epm.eb.business.rpa;

/**
 * Codes of the RPA integration: record status, examine formula types, file and export types.
 */
public class RpaConstants {

    public static final String ENTITY_INTEGRATION = "eb_rpa_integration";
    public static final String ENTITY_SHEET = "eb_rpa_integration_sheet";
    public static final String ENTITY_CELL = "eb_rpa_cellmapping";
    public static final String ENTITY_FORMULA = "eb_rpa_inte_formula";
    public static final String ENTITY_FORMULA_SCHEME = "eb_rpa_inte_formula_sche";
    public static final String ENTITY_FLOAT = "eb_rpa_inte_float";
    public static final String ENTITY_ENTITY_REF = "eb_rpa_entityref";
    public static final String ENTITY_SCHEME = "eb_rpa_scheme";

    /** Enabled / disabled status of a record, stored as "1" / "0". */
    public enum Status {
        ENABLE("1", true), DISABLE("0", false);

        private final String value;
        private final boolean boolVal;

        Status(String value, boolean boolVal) {
            this.value = value;
            this.boolVal = boolVal;
        }

        public String getValue() {
            return value;
        }

        public boolean getBoolVal() {
            return boolVal;
        }
    }

    /** Kind of a JQ examine formula: by row, by column or a plain one. */
    public enum JQExamineType {
        ROW("1"), COL("2"), NORMAL("3");

        private final String value;

        JQExamineType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Excel file format of the export. */
    public enum FileType {
        XLS("1"), XLSX("2");

        private final String value;

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Export kind of an integration: an Excel file or an interface package (zip). */
    public enum ExportType {
        EXCEL("1"), ZIP("2");

        private final String value;

        ExportType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
