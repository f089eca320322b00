package kd.epm.eb.formplugin.dimension.action;

public interface IAction {
}
