package kd.epm.eb.common.shrek.controller;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维数据库（OLAP 引擎）的服务入口。引擎是否启用由系统属性 epm.shrek.start 配置（默认不启用）。
 */
public class ShrekOlapServiceHelper {
    static final String START_PROPERTY = "epm.shrek.start";

    /** OLAP 引擎是否启用 */
    public static boolean isStartShrek() {
        return Boolean.getBoolean(START_PROPERTY);
    }

    /** 体系的成员变动是否要同步到 OLAP 引擎：引擎启用且体系存在 */
    public static boolean needDMLOlap(DynamicObject model) {
        return model != null && isStartShrek();
    }
}
