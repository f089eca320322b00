package kd.epm.eb.formplugin.sonmodel;

public abstract class MainSubAbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
