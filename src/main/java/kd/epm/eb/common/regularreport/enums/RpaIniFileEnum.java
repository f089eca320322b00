package kd.epm.eb.common.regularreport.enums;

import java.util.ArrayList;
import java.util.List;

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
    public static List<String> getDefaultList() {
        List<String> list = new ArrayList<>();
        for (RpaIniFileEnum e : values()) {
            list.add(e.code);
        }
        return list;
    }
}
