package kd.epm.eb.common.perioddistribution.domain.v2;

public enum PeriodDisTypeEnum {
    average("average"),
    rate("rate");

    private final String number;

    PeriodDisTypeEnum(String number) {
        this.number = number;
    }
}
