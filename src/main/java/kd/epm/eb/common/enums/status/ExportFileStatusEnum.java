/*
 * Status codes of an export or import file record. They are kept as the strings "1" to "7", and
 * getIndex returns that code. Export states take 1 to 5, and 6 and 7 mark import in progress and
 * import failure.
 */
package kd.epm.eb.common.enums.status;

public enum ExportFileStatusEnum {
    EXPORT_FAIL("1", "export fail"),
    EXPORT_END("2", "export end"),
    PART_END("3", "part end"),
    EXPORT_ING("4", "export ing"),
    EXPORT_CANCEL_END("5", "export cancel end"),
    IMPORT_ING("6", "import ing"),
    IMPORT_FAIL("7", "import fail");

    private final String code;
    private final String name;

    ExportFileStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
