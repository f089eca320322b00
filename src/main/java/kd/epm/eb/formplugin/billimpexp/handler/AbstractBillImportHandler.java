package kd.epm.eb.formplugin.billimpexp.handler;

public abstract class AbstractBillImportHandler {
}
