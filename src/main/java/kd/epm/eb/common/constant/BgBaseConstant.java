package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 基础常量
 */
public interface BgBaseConstant {
    /** 预算的数据库路由 */
    DBRoute epm = DBRoute.of("epm");
}
