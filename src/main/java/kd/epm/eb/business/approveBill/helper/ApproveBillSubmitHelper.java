package kd.epm.eb.business.approveBill.helper;

public class ApproveBillSubmitHelper {

    private static final ApproveBillSubmitHelper INSTANCE = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return INSTANCE;
    }
}
