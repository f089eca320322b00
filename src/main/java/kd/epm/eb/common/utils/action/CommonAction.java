package kd.epm.eb.common.utils.action;

public class CommonAction {
}
