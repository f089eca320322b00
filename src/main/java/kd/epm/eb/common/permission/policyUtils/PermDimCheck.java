package kd.epm.eb.common.permission.policyUtils;

/**
 * 保存成员权限前的检查：权限维度组合
 */
public class PermDimCheck implements IMembPermSaveCheck {
}
