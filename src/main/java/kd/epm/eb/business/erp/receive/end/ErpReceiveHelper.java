package kd.epm.eb.business.erp.receive.end;

public class ErpReceiveHelper {
}
