package kd.epm.eb.formplugin;

public abstract class filterContainerModelListPlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
