/*
 * Maps member ranges to stored ints from 10 to 100, each with a Chinese label; getValue and
 * getIndex return the same int.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 成员范围：value 为存储值
 */
public enum RangeEnum {
    VALUE_10(10, "仅本成员"),
    VALUE_20(20, "直接下级"),
    VALUE_30(30, "本成员及直接下级"),
    VALUE_40(40, "所有下级"),
    VALUE_50(50, "本成员及所有下级"),
    VALUE_60(60, "指定层级下级"),
    VALUE_70(70, "所有非明细成员"),
    VALUE_80(80, "本成员及指定层级下级"),
    VALUE_90(90, "所有明细成员"),
    VALUE_100(100, "所有上级"),
    /**
     * ALL shares the value 50 with VALUE_50, which is declared first, so a lookup of 50 never
     * yields ALL.
     */
    ALL(50, "本成员及所有下级");

    private final int value;
    private final String name;

    RangeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /** 同 getValue */
    public int getIndex() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按存储值找；没有时为 null */
    public static RangeEnum getRangeByVal(int value) {
        // Scans in declaration order and returns the first match; for example, 30 gives VALUE_30
        // and 55 gives null.
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }
}
