package kd.epm.eb.formplugin.perm;

public abstract class DimMembPermBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
