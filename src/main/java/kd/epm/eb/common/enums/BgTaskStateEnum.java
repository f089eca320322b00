/*
 * Task states by code "0" to "9", each with a display color, an icon class and a show flag. Static
 * helpers look a state up by code through of and return the state, its localized name, its color
 * or its icon class, or null when the code is unknown.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BgTaskStateEnum {
    UNDERWAY("3", "进行中", "#5582F3", "kdfont-jinxingzhong", true),
    COMPLETED("4", "已完成", "#1BA854", "kdfont-yiwancheng", true),
    UNPREPARED("1", "未编制", "#999999", "kdfont-weibianzhi", true),
    UNSTARTED("0", "未开始", "#999999", "kdfont-weikaishi", true),
    INCOMPLETE("5", "未完成", "#FF991C", "kdfont-weiwancheng", true),
    /**
     * READONLY and REPORT_LINK_READONLY share a name, color and icon; only their codes "6" and "7"
     * tell them apart.
     */
    READONLY("6", "只读", "#999999", "kdfont-zhidu", false),
    REPORT_LINK_READONLY("7", "只读", "#999999", "kdfont-zhidu", false),
    TEMPSAVE("2", "暂存", "#5582F3", "kdfont-zancun", true),
    /**
     * UNREAD and OVERDUE, like the two read-only states, have show set to false.
     */
    UNREAD("8", "未读", "#FF991C", "kdfont-weidu", false),
    OVERDUE("9", "已逾期", "#FB2323", "kdfont-yuqi", false);

    private final String code;
    private final String name;
    private final String color;
    private final String iconClass;
    /** Whether the state is one of the task states to filter by. */
    private final boolean show;

    BgTaskStateEnum(String code, String name, String color, String iconClass, boolean show) {
        this.show = show;
        this.code = code;
        this.name = name;
        this.color = color;
        this.iconClass = iconClass;
    }

    public boolean isShow() {
        return show;
    }

    public String getColor() {
        return color;
    }

    public String getNumber() {
        return code;
    }

    /**
     * The resource id follows declaration order, not the code: UNDERWAY uses BgTaskStateEnum_0
     * although its code is "3", so moving a constant changes its id.
     */
    public String getName() {
        return ResManager.loadKDString(name, "BgTaskStateEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * A linear scan; a null or unknown code gives null, which each helper below passes on.
     */
    static BgTaskStateEnum of(String code) {
        for (BgTaskStateEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static BgTaskStateEnum getEnumByNumber(String number) {
        return of(number);
    }

    public static String getNameByNumber(String number) {
        BgTaskStateEnum e = of(number);
        // Returns null instead of throwing when of finds no state.
        return e == null ? null : e.getName();
    }

    public static String getColorByNumber(String number) {
        BgTaskStateEnum e = of(number);
        return e == null ? null : e.color;
    }

    public static String getIconClassByStatus(String number) {
        BgTaskStateEnum e = of(number);
        return e == null ? null : e.iconClass;
    }
}
