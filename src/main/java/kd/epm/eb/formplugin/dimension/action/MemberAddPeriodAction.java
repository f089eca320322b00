package kd.epm.eb.formplugin.dimension.action;

public class MemberAddPeriodAction {
}
