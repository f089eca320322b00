package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataUnitEnum {
    YUAN("1", "yuan", 0),
    THOUSAND("2", "thousand", 3),
    TENTHOUSAND("3", "tenthousand", 4),
    MILLION("4", "million", 6),
    HUNDREDMILLION("5", "hundredmillion", 8);

    private final String code;
    private final String name;
    /** The power of ten that one of the unit holds (a value in the unit is the value / 10^power). */
    private final int power;

    DataUnitEnum(String code, String name, int power) {
        this.code = code;
        this.name = name;
        this.power = power;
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

    /** The unit of a power of ten (0 yuan, 3 thousand, 4 ten thousand, ...); null for no unit. */
    public static DataUnitEnum getEnumByIndex(int power) {
        for (DataUnitEnum e : values()) {
            if (e.power == power) {
                return e;
            }
        }
        return null;
    }
}
