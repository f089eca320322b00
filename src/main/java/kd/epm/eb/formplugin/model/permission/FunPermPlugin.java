package kd.epm.eb.formplugin.model.permission;

public class FunPermPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
