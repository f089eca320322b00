package kd.epm.eb.business.erp.receive;

public class EbReceiveDataService {

    private static final EbReceiveDataService INSTANCE = new EbReceiveDataService();

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }
}
