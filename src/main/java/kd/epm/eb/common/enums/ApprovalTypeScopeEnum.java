package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The scope of an approval type: its templates (0), its organizations (1), or both (2), as its rows' audittype. */
public enum ApprovalTypeScopeEnum {
    TEMP_ORG("2", "编制主维度和预算模板"),
    TEMP("0", "预算模板"),
    ORG("1", "编制主维度");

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
