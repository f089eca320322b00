package kd.epm.eb.common.report.excel.constants;

public enum ImportDataTypeEnum {
    value_cover_import("value_cover_import"),
    empty_cover_import("empty_cover_import");

    private final String number;

    ImportDataTypeEnum(String number) {
        this.number = number;
    }

    public Object getDesc() {
        return null;
    }
}
