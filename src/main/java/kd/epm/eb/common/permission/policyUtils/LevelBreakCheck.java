package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 保存成员权限前的检查：下级的某种权限不得超出上级（越级）
 */
public class LevelBreakCheck implements IMembPermSaveCheck {
    private final DimMembPermType permType;

    public LevelBreakCheck(DimMembPermType permType) {
        this.permType = permType;
    }
}
