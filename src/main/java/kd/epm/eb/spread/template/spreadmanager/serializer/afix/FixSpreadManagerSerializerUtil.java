package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/** Writes the spread manager of a fixed report to JSON ({"templateId", "areaManager"}) and reads it back. */
public class FixSpreadManagerSerializerUtil {

    public static String toJson(Long templateId, IEbSpreadManager manager) {
        JSONObject json = new JSONObject(true);
        json.put("templateId", templateId);
        json.put("areaManager", EbSpreadManagerSerializerUtil.toJson(manager));
        return json.toJSONString();
    }

    /** The spread manager of the JSON; null when it is for another template or holds none. */
    public static IEbSpreadManager read(Long templateId, String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(serial);
        Long written = json.getLong("templateId");
        if (templateId != null && written != null && !templateId.equals(written)) {
            return null;
        }
        return EbSpreadManagerSerializerUtil.read(json.getString("areaManager"));
    }
}
