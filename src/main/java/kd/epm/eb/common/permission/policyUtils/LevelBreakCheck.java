package kd.epm.eb.common.permission.policyUtils;

public class LevelBreakCheck {
}
