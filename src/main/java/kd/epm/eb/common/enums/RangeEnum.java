/*
 * Each range has an int index, an English number and a Chinese default name. Lookups go by index
 * (as int, Integer or numeric string), by number ignoring case, or by localized name; each one
 * scans values() and returns null when nothing matches.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The scope of members taken from a member: itself, its children, its descendants... */
public enum RangeEnum {
    ONLY(10, "Only", "仅自身"),
    DIRECTSUB_EXCLUDE(20, "DirectSubExclude", "直接下级"),
    DIRECTSUB(30, "DirectSub", "自身及直接下级"),
    ALL_EXCLUDE(40, "AllExclude", "所有下级"),
    ALL(50, "All", "自身及所有下级"),
    /**
     * The indexes are not in declaration order: ALL_DETAIL (90) comes before ALL_NOTDETAIL (70),
     * and LEVEL_EXCLUDE (60) after LEVEL (80), so code must use the index, not the ordinal.
     */
    ALL_DETAIL(90, "AllDetail", "所有明细"),
    ALL_NOTDETAIL(70, "AllNotDetail", "所有非明细"),
    LEVEL(80, "Level", "自身及指定层级下级"),
    LEVEL_EXCLUDE(60, "LevelExclude", "指定层级下级"),
    ANCESTOR(100, "Ancestor", "所有上级");

    private final int index;
    private final String number;
    private final String name;

    RangeEnum(int index, String number, String name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the same index as getIndex.
     */
    public int getValue() {
        return index;
    }

    public String getIndStr() {
        return String.valueOf(index);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource id is built from the index, so ALL uses RangeEnum_50 and reordering the
        // constants leaves the ids unchanged.
        return ResManager.loadKDString(name, "RangeEnum_" + index, "epm-eb-common");
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(Integer index) {
        // A null Integer gives null instead of failing on unboxing.
        return index == null ? null : getRangeByVal(index.intValue());
    }

    public static RangeEnum getRangeByVal(String index) {
        // A null or blank string gives null.
        if (index == null || index.trim().isEmpty()) {
            return null;
        }
        // The string is trimmed first, so " 30 " gives DIRECTSUB; non-numeric text throws
        // NumberFormatException.
        return getRangeByVal(Integer.parseInt(index.trim()));
    }

    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            // The match ignores case, so "all" gives ALL; a null number matches nothing.
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByName(String name) {
        for (RangeEnum e : values()) {
            // Compares against the name in the current language, so the same text may match in one
            // language and not in another.
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
