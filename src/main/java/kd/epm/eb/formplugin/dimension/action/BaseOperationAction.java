package kd.epm.eb.formplugin.dimension.action;

public abstract class BaseOperationAction implements IAction {
}
