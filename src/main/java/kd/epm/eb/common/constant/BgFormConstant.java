package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 表单常量
 */
public interface BgFormConstant {
    /** 预算表单数据的数据库路由 */
    DBRoute DBROUTE = BgBaseConstant.epm;
}
