package kd.epm.eb.business.erp.service;

public class ErpSchemeCheckService {

    private static final ErpSchemeCheckService INSTANCE = new ErpSchemeCheckService();

    public static ErpSchemeCheckService getInstance() {
        return INSTANCE;
    }
}
