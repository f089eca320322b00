package kd.epm.eb.common.examine.enums;

/**
 * 审核校验结果；index 为存储值
 */
public enum ExamineCheckResultEnum {
    Pass(10, "通过", true),
    NoExamine(20, "未校验", true),
    OverRange(30, "超出校验范围", false),
    NoPassIgnore(40, "不通过（可忽略）", true),
    NoPassCanAnnotation(45, "不通过（可批注）", false),
    NoPass(50, "不通过", false),
    Annotation(60, "已批注", true);

    private final int index;
    private final String description;
    private final boolean pass;

    ExamineCheckResultEnum(int index, String description, boolean pass) {
        this.index = index;
        this.description = description;
        this.pass = pass;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPass() {
        return pass;
    }
}
