package kd.epm.eb.common.enums;

/** The types of adjustment bills as their billtype holds them: 1 an adjustment (调整单), 2 a transfer (调剂单). */
public enum EbAdjBillTypeEnum {
    adjpst("2", "adjpst"),
    adjust("1", "adjust");

    private final String code;
    private final String name;

    EbAdjBillTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }
}
