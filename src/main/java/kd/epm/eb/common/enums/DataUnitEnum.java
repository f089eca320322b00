package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataUnitEnum {
    YUAN("1", "yuan"),
    THOUSAND("2", "thousand"),
    TENTHOUSAND("3", "tenthousand"),
    MILLION("4", "million"),
    HUNDREDMILLION("5", "hundredmillion");

    private final String code;
    private final String name;

    DataUnitEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "DataUnitEnum_" + ordinal(), "epm-eb-common");
    }

    static DataUnitEnum of(String code) {
        for (DataUnitEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static DataUnitEnum getEnumByIndex(String value) {
        return of(value);
    }
}
