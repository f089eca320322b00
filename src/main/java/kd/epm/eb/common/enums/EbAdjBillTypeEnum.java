package kd.epm.eb.common.enums;

public enum EbAdjBillTypeEnum {
    adjpst("adjpst", "adjpst"),
    adjust("adjust", "adjust");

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
