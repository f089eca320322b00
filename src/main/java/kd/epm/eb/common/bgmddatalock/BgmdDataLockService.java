package kd.epm.eb.common.bgmddatalock;

public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }


}
