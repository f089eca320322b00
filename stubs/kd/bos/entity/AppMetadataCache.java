// Stand-in for the host platform: the applications, from the store's records of "bos_devportal_bizapp"
// (id, number, bizcloud). An application the store does not describe has its number as id.
package kd.bos.entity;

import java.util.Map;
import java.util.Objects;

import kd.bos.launcher.DataStore;

public class AppMetadataCache {
    static final String APP_ENTITY = "bos_devportal_bizapp";

    /** The application of this id or number. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        for (Map<String, Object> app : DataStore.records(APP_ENTITY)) {
            if (Objects.equals(String.valueOf(app.get("id")), appIdOrNumber) || Objects.equals(app.get("number"), appIdOrNumber)) {
                return toAppInfo(app);
            }
        }
        return appIdOrNumber == null ? null : new AppInfo(appIdOrNumber, appIdOrNumber, null);
    }

    /** The application of this number, or null. */
    public static AppInfo getAppInfoByNumber(String number) {
        for (Map<String, Object> app : DataStore.records(APP_ENTITY)) {
            if (Objects.equals(app.get("number"), number)) {
                return toAppInfo(app);
            }
        }
        return null;
    }

    private static AppInfo toAppInfo(Map<String, Object> app) {
        Object cloud = app.get("bizcloud");
        return new AppInfo(String.valueOf(app.get("id")), (String) app.get("number"), cloud == null ? null : cloud.toString());
    }
}
