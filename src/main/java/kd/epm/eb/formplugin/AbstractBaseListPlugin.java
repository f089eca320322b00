package kd.epm.eb.formplugin;

public abstract class AbstractBaseListPlugin {
}
