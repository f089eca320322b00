package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum PeriodEnum {
    M01("M01", "m01"),
    M02("M02", "m02"),
    M03("M03", "m03"),
    M04("M04", "m04"),
    M05("M05", "m05"),
    M06("M06", "m06"),
    M07("M07", "m07"),
    M08("M08", "m08"),
    M09("M09", "m09"),
    M10("M10", "m10"),
    M11("M11", "m11"),
    M12("M12", "m12"),
    Q1("Q1", "q1"),
    Q2("Q2", "q2"),
    Q3("Q3", "q3"),
    Q4("Q4", "q4"),
    H1("H1", "h1"),
    H2("H2", "h2"),
    FY("FY", "fy");

    private final String code;
    private final String name;

    PeriodEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "PeriodEnum_" + ordinal(), "epm-eb-common");
    }

    static PeriodEnum of(String code) {
        for (PeriodEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static PeriodEnum getEnumByKey(String key) {
        return of(key);
    }
}
