/*
 * Hands out OLAP operation configs: each of the three factories builds a new ShrekConfig with its
 * fields at their defaults (delOlapMember false). A caller can therefore change its own copy
 * without affecting any other caller.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * OLAP 操作的配置：每次取一份新的默认配置，调用方可再修改
 */
public class ShrekConfigServiceHelper {

    /** 某体系的默认配置 */
    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return new ShrekConfig();
    }

    /** 预算维度管理用的配置 */
    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig();
    }

    /** 预算用的配置 */
    public static ShrekConfig getEBConfig() {
        return new ShrekConfig();
    }
}
