package kd.epm.eb.formplugin;

public abstract class AbstractBasePlugin extends AbstractFormPlugin {
}
