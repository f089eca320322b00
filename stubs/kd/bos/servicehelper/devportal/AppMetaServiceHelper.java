// Stand-in for the host platform: the applications' metadata, from the store's records of
// "bos_devportal_bizapp": an application's "menus" are rows {"id", "formId"}.
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.Map;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.launcher.DataStore;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    @SuppressWarnings("unchecked")
    public static AppMetadata loadAppMetadataById(String appId) {
        AppMetadata metadata = new AppMetadata();
        Map<String, Object> app = DataStore.byId("bos_devportal_bizapp", appId);
        Object menus = app == null ? null : app.get("menus");
        if (menus instanceof List) {
            for (Map<String, Object> menu : (List<Map<String, Object>>) menus) {
                metadata.getAppMenus().add(new AppMenuElement(String.valueOf(menu.get("id")), (String) menu.get("formId")));
            }
        }
        return metadata;
    }
}
