package kd.epm.eb.common.sonmodel;

public class BgmdMainSubControlHelper {

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    private BgmdMainSubControlHelper() {
    }

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }


}
