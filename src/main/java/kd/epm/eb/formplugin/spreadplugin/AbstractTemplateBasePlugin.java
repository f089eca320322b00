package kd.epm.eb.formplugin.spreadplugin;

public abstract class AbstractTemplateBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
