package kd.epm.eb.common.regularreport.enums;

public enum RpaIniFileEnum {
    ENTERPRISECODE("enterprisecode"),
    REPORTTYPECODE("reporttypecode"),
    PERIOD("period");

    private final String number;

    RpaIniFileEnum(String number) {
        this.number = number;
    }
}
