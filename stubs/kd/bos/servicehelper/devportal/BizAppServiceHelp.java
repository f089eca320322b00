// Stand-in for the host platform: the business applications, from the store (entity "bos_devportal_bizapp").
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;

public class BizAppServiceHelp {
    /** The id of the application with this number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        List<Map<String, Object>> apps = DataStore.find("bos_devportal_bizapp", app -> appNumber != null && appNumber.equals(app.get("number")));
        return apps.isEmpty() || apps.get(0).get("id") == null ? null : apps.get(0).get("id").toString();
    }
}
