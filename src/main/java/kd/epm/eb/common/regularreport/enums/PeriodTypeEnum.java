package kd.epm.eb.common.regularreport.enums;

public enum PeriodTypeEnum {
    ;

    private final String number;

    PeriodTypeEnum(String number) {
        this.number = number;
    }
}
