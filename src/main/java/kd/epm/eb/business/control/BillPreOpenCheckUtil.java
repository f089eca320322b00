package kd.epm.eb.business.control;

public class BillPreOpenCheckUtil {

    private static final BillPreOpenCheckUtil INSTANCE = new BillPreOpenCheckUtil();

    public static BillPreOpenCheckUtil getInstance() {
        return INSTANCE;
    }
}
