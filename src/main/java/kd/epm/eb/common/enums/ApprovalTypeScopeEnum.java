package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ApprovalTypeScopeEnum {
    TEMP_ORG("1", "temp org"),
    TEMP("2", "temp"),
    ORG("3", "org");

    private final String code;
    private final String name;

    ApprovalTypeScopeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ApprovalTypeScopeEnum_" + ordinal(), "epm-eb-common");
    }
}
