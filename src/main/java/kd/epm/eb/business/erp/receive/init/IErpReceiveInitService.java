package kd.epm.eb.business.erp.receive.init;

public interface IErpReceiveInitService {
}
