package kd.epm.eb.formplugin.spreadplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractTemplateBasePlugin extends AbstractFormPlugin {
}
