/*
 * Import modes keyed by code: "1" for value cover import and "2" for empty-value cover import.
 * getEnumByCode turns a stored code back into its constant.
 */
package kd.epm.eb.common.report.excel.constants;

public enum ImportDataTypeEnum {
    value_cover_import("1", "值覆盖导入"),
    empty_cover_import("2", "空值覆盖导入");

    private final String code;
    private final String name;

    ImportDataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return name;
    }

    public static ImportDataTypeEnum getEnumByCode(String code) {
        for (ImportDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        // An unknown or null code matches no constant and gives null.
        return null;
    }
}
