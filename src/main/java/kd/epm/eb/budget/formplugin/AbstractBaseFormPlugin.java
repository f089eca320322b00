package kd.epm.eb.budget.formplugin;

public abstract class AbstractBaseFormPlugin {
}
