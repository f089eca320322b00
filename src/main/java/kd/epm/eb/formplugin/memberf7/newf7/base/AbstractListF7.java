package kd.epm.eb.formplugin.memberf7.newf7.base;

public abstract class AbstractListF7 extends kd.bos.form.plugin.AbstractFormPlugin {
}
