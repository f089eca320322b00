package kd.epm.eb.business.memberperm.handler;

public class TempPermImportHandler {
}
