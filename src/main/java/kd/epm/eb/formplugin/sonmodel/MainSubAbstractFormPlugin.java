package kd.epm.eb.formplugin.sonmodel;

public abstract class MainSubAbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
