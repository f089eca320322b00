package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * 通用常量
 */
public interface BgConstant {
    /** 编制状态的颜色：未编制或审核未通过、已完成、其他 */
    String[] COLOR = {"#FB2323", "#1BA854", "#5582F3"};

    String TRUE_STR = "true";

    /** The bounds of an amount the data store holds (23 digits, 10 after the point). */
    BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    BigDecimal MIN_VALUE = MAX_VALUE.negate();
}
