package kd.epm.eb.business.centralapproval;

public class CentralAppBillService {

    private static final CentralAppBillService INSTANCE = new CentralAppBillService();

    public static CentralAppBillService getInstance() {
        return INSTANCE;
    }
}
