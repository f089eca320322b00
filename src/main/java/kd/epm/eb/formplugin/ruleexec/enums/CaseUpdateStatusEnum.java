package kd.epm.eb.formplugin.ruleexec.enums;

import kd.bos.dataentity.resource.ResManager;

/** The update status of a rule execute case (field "updatestatus"): the codes are stored. */
public enum CaseUpdateStatusEnum {
    NONE("0", "无"),
    STAGING("1", "暂存"),
    UPDATE_WAIT("2", "待更新"),
    UPDATE_ING("3", "更新中"),
    UPDATE_END("4", "更新完成"),
    UPDATE_FAIL("5", "更新失败");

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
