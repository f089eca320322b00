package kd.epm.eb.formplugin.applybill.fileImport;

public abstract class BgApplyBillImportBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
