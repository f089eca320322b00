package kd.epm.eb.common.workbench;

public enum ReportStateEnum {
    ;

    private final String number;

    ReportStateEnum(String number) {
        this.number = number;
    }
}
