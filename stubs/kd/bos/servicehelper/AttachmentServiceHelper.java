// Stand-in for the host platform: the attachments of data, from the store (entity "bos_attachment",
// with "formId", "pkId" and "attachKey").
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Map<String, Object> record : DataStore.find("bos_attachment", r -> same(r.get("formId"), formId)
                && same(r.get("pkId"), pkId) && same(r.get("attachKey"), attachKey))) {
            attachments.add(new LinkedHashMap<>(record));
        }
        return attachments;
    }

    /** The attachments of each pk, by the pk as text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withDownloadUrl) {
        Map<String, List<Map<String, Object>>> byPk = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            byPk.put(String.valueOf(pkId), getAttachments(formId, pkId, attachKey));
        }
        return byPk;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
