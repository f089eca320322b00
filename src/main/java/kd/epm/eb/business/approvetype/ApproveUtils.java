package kd.epm.eb.business.approvetype;

public class ApproveUtils {

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }
}
