package kd.epm.eb.common.constant;

/**
 * 表单常量
 */
public interface BgFormConstant {
    /** 预算表单数据的数据库路由 */
    kd.bos.db.DBRoute DBROUTE = BgBaseConstant.epm;
}
