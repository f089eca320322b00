package kd.epm.eb.common.bgmddatalock.v2;

public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    private DataLockService() {
    }

    public static DataLockService getInstance() {
        return INSTANCE;
    }


}
