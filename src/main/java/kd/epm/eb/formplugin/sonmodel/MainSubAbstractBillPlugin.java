package kd.epm.eb.formplugin.sonmodel;

public abstract class MainSubAbstractBillPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
