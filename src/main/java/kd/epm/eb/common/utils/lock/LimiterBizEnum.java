package kd.epm.eb.common.utils.lock;

import kd.bos.dataentity.resource.ResManager;

/** The actions whose number of runs at the same time is limited, with their limit. */
public enum LimiterBizEnum {
    REPORT_OPEN(50, "打开报表"),
    TEMPLATE_OPEN(50, "打开模板"),
    PERMISSION_QUERY(20, "权限查询");

    private final int permits;
    private final String name;

    LimiterBizEnum(int permits, String name) {
        this.permits = permits;
        this.name = name;
    }

    int getPermits() {
        return permits;
    }

    String getName() {
        return ResManager.loadKDString(name, "LimiterBizEnum_" + ordinal(), "epm-eb-common");
    }
}
