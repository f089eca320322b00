package kd.epm.eb.business.erp.service;

public class ErpRuleBusinessService {

    private static final ErpRuleBusinessService INSTANCE = new ErpRuleBusinessService();

    public static ErpRuleBusinessService getInstance() {
        return INSTANCE;
    }
}
