/*
 * Report query tabs, each pairing a status number with a tab key and a localized name. Helpers
 * convert between key and number and build a tab caption with a count, passing null on for unknown
 * keys or numbers.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ReportQueryStatusEnum {
    NOTPREPARED("notprepared", "未编制", "tab_notprepared"),
    PREPARED("prepared", "已编制", "tab_prepared"),
    ALL("all", "全部", "tab_all"),
    OVERDUE("overdue", "已逾期", "tab_overdue");

    private final String code;
    private final String name;
    private final String key;

    ReportQueryStatusEnum(String code, String name, String key) {
        this.code = code;
        this.name = name;
        this.key = key;
    }

    public String getNumber() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        // The resource id comes from the ordinal, so NOTPREPARED uses ReportQueryStatusEnum_0.
        return ResManager.loadKDString(name, "ReportQueryStatusEnum_" + ordinal(), "epm-eb-common");
    }

    static ReportQueryStatusEnum of(String code) {
        for (ReportQueryStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A linear scan over the tab keys; null or unknown keys give null.
     */
    public static ReportQueryStatusEnum getEnumByKey(String key) {
        for (ReportQueryStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Converts a tab key to a status number, for example "tab_overdue" to "overdue", or to null
     * when the key is unknown.
     */
    public static String getNumberByKey(String key) {
        ReportQueryStatusEnum e = getEnumByKey(key);
        return e == null ? null : e.code;
    }

    /**
     * The reverse of getNumberByKey: "prepared" gives "tab_prepared", and an unknown number gives
     * null.
     */
    public static String getKeyByNumber(String number) {
        ReportQueryStatusEnum e = of(number);
        return e == null ? null : e.key;
    }

    /** The tab's text with the count. */
    public static String getMessage(String key, Integer count) {
        ReportQueryStatusEnum e = getEnumByKey(key);
        // An unknown key gives an empty name, so the caption becomes just "(5)".
        String name = e == null ? "" : e.getName();
        // A null count is shown as 0, so "tab_all" with null gives "全部(0)" in the default
        // language.
        return name + "(" + (count == null ? 0 : count) + ")";
    }

    public static String getMessage(String key, int count) {
        // Boxes the count and delegates, so int and Integer counts produce the same caption.
        return getMessage(key, Integer.valueOf(count));
    }

    /** The state's name with a count or a text shown in its place ("--"). */
    public static String getMessage(String key, Object count) {
        // Accepts any value and prints its toString, so "--" gives a caption such as "已逾期(--)"; a
        // null literal still goes to the Integer overload.
        ReportQueryStatusEnum e = getEnumByKey(key);
        String name = e == null ? "" : e.getName();
        return name + "(" + (count == null ? 0 : count) + ")";
    }
}
