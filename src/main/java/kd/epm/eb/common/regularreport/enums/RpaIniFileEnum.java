package kd.epm.eb.common.regularreport.enums;

public enum RpaIniFileEnum {
    ENTERPRISECODE("enterpriseCode", "企业编码"),
    REPORTTYPECODE("reportTypeCode", "报表类型编码"),
    PERIOD("period", "期间");

    private final String code;
    private final String name;

    RpaIniFileEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name of the item with this code; a code of no item stands for itself. */
    public static String getNameByCode(String code) {
        for (RpaIniFileEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return code;
    }

    /** The codes of the ini file's default items, in order. */
    public static java.util.List<String> getDefaultList() {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (RpaIniFileEnum e : values()) {
            list.add(e.code);
        }
        return list;
    }
}
