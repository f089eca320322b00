package kd.epm.eb.formplugin.dataanalyse;

public abstract class BgBaseDataPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
