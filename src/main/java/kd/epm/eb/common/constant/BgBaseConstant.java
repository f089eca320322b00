package kd.epm.eb.common.constant;

/**
 * 基础常量
 */
public interface BgBaseConstant {
    /** 预算的数据库路由 */
    String epm = "epm";
}
