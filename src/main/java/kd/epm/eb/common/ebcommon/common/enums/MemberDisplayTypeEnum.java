/*
 * Defines the eleven ways a report can show a dimension member, each with a stored index, a
 * Chinese display text and a dropdown key, plus a lookup from a stored index back to its constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 报表中维度成员的显示方式：index 为存储值，btnKey 为显示方式下拉项的值
 */
public enum MemberDisplayTypeEnum {
    /**
     * Indexes run 0 to 10 in declaration order; two constants with the same index would make the
     * lookup return only the first one declared.
     */
    NAME(0, "名称", "show_dimname"),
    NUMBER(1, "编码", "show_dimnumber"),
    NAMEANDNUMBER(2, "名称+编码", "show_dimnamenumber"),
    NUMBERANDNAME(3, "编码+名称", "show_dimnumbername"),
    SIMPLENAME(4, "简称", "btn_showsimname"),
    SIMNAMENUMBER(5, "简称+编码", "btn_showsimnamenum"),
    NUMBERSIMNAME(6, "编码+简称", "btn_shownumsimname"),
    LONGNUMBER(7, "长编码", "btn_showlongnumber"),
    LONGNAME(8, "长名称", "btn_showlongname"),
    LONGNAMENUMBER(9, "长名称+长编码", "btn_showlongnamenum"),
    LONGNUMBERNAME(10, "长编码+长名称", "btn_showlongnumname");

    public final int index;
    private final String displayName;
    private final String btnKey;

    MemberDisplayTypeEnum(int index, String displayName, String btnKey) {
        this.index = index;
        this.displayName = displayName;
        this.btnKey = btnKey;
    }

    public int getIndex() {
        return index;
    }

    /** The name of the display type, in the user's language. */
    public MultiLangEnumBridge getDisplayName() {
        // The resource key is built from index, so LONGNAME uses MemberDisplayTypeEnum_8, and
        // displayName goes in as the Chinese text.
        return new MultiLangEnumBridge(displayName, "MemberDisplayTypeEnum_" + index, "epm-eb-common");
    }

    public String getBtnKey() {
        return btnKey;
    }

    /** 按存储值找；没有时为名称 */
    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(Integer index) {
        // The null check must come first, because type.index == index unboxes the Integer and
        // would throw on null.
        if (index != null) {
            for (MemberDisplayTypeEnum type : values()) {
                if (type.index == index) {
                    return type;
                }
            }
        }
        return NAME;
    }
}
