// Stand-in for the host platform: saves attachments as records of "bd_attachment" in the store.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stores each attachment map as a new bd_attachment record; appId and pageId are ignored.
 */
public class AttachmentFieldServiceHelper {
    public static List<DynamicObject> saveAttachments(String appId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attachment.forEach(object::set);
            DataStore.save(object);
            saved.add(object);
        }
        return saved;
    }
}
