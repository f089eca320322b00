package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesTaskUtil {

    private static final UpgradesTaskUtil INSTANCE = new UpgradesTaskUtil();

    public static UpgradesTaskUtil getInstance() {
        return INSTANCE;
    }
}
