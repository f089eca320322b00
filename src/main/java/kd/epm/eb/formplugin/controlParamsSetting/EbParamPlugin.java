package kd.epm.eb.formplugin.controlParamsSetting;

public abstract class EbParamPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
