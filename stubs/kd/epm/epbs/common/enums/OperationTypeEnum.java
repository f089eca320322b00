// Stand-in for the suite's shared services: the operations a page offers, with their captions.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum OperationTypeEnum {
    BACK_EDIT("返回修改", "OperationTypeEnum_0"),
    EXIT("退出", "OperationTypeEnum_1");

    private final String name;
    private final String resourceId;

    OperationTypeEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getNameString() {
        return ResManager.loadKDString(name, resourceId, "epm-epbs-common");
    }
}
