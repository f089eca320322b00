package kd.epm.eb.business.approveBill;

public class ApproveUpdata {

    private static final ApproveUpdata INSTANCE = new ApproveUpdata();

    public static ApproveUpdata getInstance() {
        return INSTANCE;
    }
}
