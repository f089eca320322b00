// Stand-in for the host platform: this server instance (the stand-in is one instance of all apps).
package kd.bos.instance;

public final class Instance {
    private Instance() {
    }

    public static String getInstanceId() {
        return System.getProperty("kd.instance", "local");
    }

    public static String getClusterName() {
        return "local";
    }

    public static String getAppIds() {
        return "";
    }

    public static String getDeployedAppIds() {
        return "";
    }
}
