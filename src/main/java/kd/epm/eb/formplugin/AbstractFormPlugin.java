package kd.epm.eb.formplugin;

public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
