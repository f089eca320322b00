package kd.epm.eb.business.erp.receive.init;

public class SchemeReceiveInitServiceFactory {
}
