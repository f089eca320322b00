package kd.epm.eb.formplugin.ruleexec.enums;

import kd.bos.dataentity.resource.ResManager;

/** The update status of a rule execute case (field "updatestatus"): the codes are stored. */
public enum CaseUpdateStatusEnum {
    NONE("A", "无"),
    STAGING("B", "暂存"),
    UPDATE_WAIT("C", "待更新"),
    UPDATE_ING("D", "更新中"),
    UPDATE_END("E", "更新完成"),
    UPDATE_FAIL("F", "更新失败");

    private final String code;
    private final String name;

    CaseUpdateStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "CaseUpdateStatusEnum_" + ordinal(), "epm-eb-formplugin");
    }

    /** The status of a stored code; a blank or unknown code is NONE. */
    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        for (CaseUpdateStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return NONE;
    }
}
