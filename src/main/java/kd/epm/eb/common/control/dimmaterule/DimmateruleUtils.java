package kd.epm.eb.common.control.dimmaterule;

public class DimmateruleUtils {

    private static final DimmateruleUtils INSTANCE = new DimmateruleUtils();

    private DimmateruleUtils() {
    }

    public static DimmateruleUtils getInstance() {
        return INSTANCE;
    }


}
