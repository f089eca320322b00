package kd.epm.eb.formplugin.memberf7.newf7.base;

public abstract class AbstractRangeF7 extends kd.bos.form.plugin.AbstractFormPlugin {
}
