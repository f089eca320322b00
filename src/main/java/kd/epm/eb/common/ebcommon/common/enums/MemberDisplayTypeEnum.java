package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 报表中维度成员的显示方式：index 为存储值，btnKey 为显示方式下拉项的值
 */
public enum MemberDisplayTypeEnum {
    NAME(0, new MultiLangEnumBridge("名称", "MemberDisplayTypeEnum_0", "epm-eb-common"), "btn_name"),
    NUMBER(1, new MultiLangEnumBridge("编码", "MemberDisplayTypeEnum_1", "epm-eb-common"), "btn_number"),
    NAMEANDNUMBER(2, new MultiLangEnumBridge("名称+编码", "MemberDisplayTypeEnum_2", "epm-eb-common"), "btn_namenumber"),
    NUMBERANDNAME(3, new MultiLangEnumBridge("编码+名称", "MemberDisplayTypeEnum_3", "epm-eb-common"), "btn_numbername"),
    SIMPLENAME(4, new MultiLangEnumBridge("简称", "MemberDisplayTypeEnum_4", "epm-eb-common"), "btn_simplename"),
    SIMNAMENUMBER(5, new MultiLangEnumBridge("简称+编码", "MemberDisplayTypeEnum_5", "epm-eb-common"), "btn_simnamenumber"),
    NUMBERSIMNAME(6, new MultiLangEnumBridge("编码+简称", "MemberDisplayTypeEnum_6", "epm-eb-common"), "btn_numbersimname"),
    LONGNUMBER(7, new MultiLangEnumBridge("长编码", "MemberDisplayTypeEnum_7", "epm-eb-common"), "btn_longnumber"),
    LONGNAME(8, new MultiLangEnumBridge("长名称", "MemberDisplayTypeEnum_8", "epm-eb-common"), "btn_longname"),
    LONGNAMENUMBER(9, new MultiLangEnumBridge("长名称+长编码", "MemberDisplayTypeEnum_9", "epm-eb-common"), "btn_longnamenumber"),
    LONGNUMBERNAME(10, new MultiLangEnumBridge("长编码+长名称", "MemberDisplayTypeEnum_10", "epm-eb-common"), "btn_longnumbername");

    public final int index;
    private final MultiLangEnumBridge displayName;
    private final String btnKey;

    MemberDisplayTypeEnum(int index, MultiLangEnumBridge displayName, String btnKey) {
        this.index = index;
        this.displayName = displayName;
        this.btnKey = btnKey;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDisplayName() {
        return displayName;
    }

    public String getBtnKey() {
        return btnKey;
    }

    /** 按存储值找；没有时为名称 */
    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(Integer index) {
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
