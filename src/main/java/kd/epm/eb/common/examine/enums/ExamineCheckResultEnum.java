/*
 * Holds the outcomes of an examine check, each with the stored integer index, a multilingual
 * description and whether the outcome lets the report pass.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 审核校验结果；index 为存储值
 */
public enum ExamineCheckResultEnum {
    Pass(10, new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_0", "epm-eb-common"), true),
    NoExamine(20, new MultiLangEnumBridge("未校验", "ExamineCheckResultEnum_1", "epm-eb-common"), true),
    OverRange(30, new MultiLangEnumBridge("超出校验范围", "ExamineCheckResultEnum_2", "epm-eb-common"), false),
    /**
     * NoPassIgnore counts as a pass even though the check failed, while NoPassCanAnnotation does
     * not pass until it becomes Annotation, which does.
     */
    NoPassIgnore(40, new MultiLangEnumBridge("不通过（可忽略）", "ExamineCheckResultEnum_3", "epm-eb-common"), true),
    /**
     * Index 45 sits between NoPassIgnore at 40 and NoPass at 50, so sorting by index keeps this
     * declared order.
     */
    NoPassCanAnnotation(45, new MultiLangEnumBridge("不通过（可批注）", "ExamineCheckResultEnum_4", "epm-eb-common"), false),
    NoPass(50, new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_5", "epm-eb-common"), false),
    Annotation(60, new MultiLangEnumBridge("已批注", "ExamineCheckResultEnum_6", "epm-eb-common"), true);

    private final int index;
    private final MultiLangEnumBridge description;
    private final boolean pass;

    ExamineCheckResultEnum(int index, MultiLangEnumBridge description, boolean pass) {
        this.index = index;
        this.description = description;
        this.pass = pass;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    /**
     * True for Pass, NoExamine, NoPassIgnore and Annotation; false for OverRange,
     * NoPassCanAnnotation and NoPass.
     */
    public boolean isPass() {
        return pass;
    }
}
