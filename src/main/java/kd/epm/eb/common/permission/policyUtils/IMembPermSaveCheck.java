package kd.epm.eb.common.permission.policyUtils;

public interface IMembPermSaveCheck {
}
