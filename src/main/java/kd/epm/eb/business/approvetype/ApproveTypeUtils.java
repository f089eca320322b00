package kd.epm.eb.business.approvetype;

public class ApproveTypeUtils {

    private static final ApproveTypeUtils INSTANCE = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return INSTANCE;
    }
}
