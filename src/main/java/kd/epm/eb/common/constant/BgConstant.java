package kd.epm.eb.common.constant;

/**
 * 通用常量
 */
public interface BgConstant {
    /** 编制状态的颜色：未编制或审核未通过、已完成、其他 */
    String[] COLOR = {"#FB2323", "#1BA854", "#5582F3"};

    String TRUE_STR = "true";
}
