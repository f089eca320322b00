// Stand-in for the host platform: the system's settings (system properties here).
package kd.bos.util;

public final class ConfigurationUtil {
    private ConfigurationUtil() {
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
