package kd.epm.eb.common.olapdao;

public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    private BgmdShrekDao() {
    }

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }


}
