package kd.epm.eb.formplugin.report.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Helpers of the report designers.
 */
public final class ReportDesignerUtils {

    private ReportDesignerUtils() {
    }

    /**
     * The target and the source of a drop event of the designer, from its arguments: a JSON
     * object {"target": ..., "source": ...}, a JSON array [target, source] or "target,source".
     */
    public static String[] translateMessage(String eventArgs) {
        String[] msg = new String[2];
        if (eventArgs == null || eventArgs.trim().isEmpty()) {
            return msg;
        }
        String text = eventArgs.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            msg[0] = json.getString("target");
            msg[1] = json.getString("source");
        } else if (text.startsWith("[")) {
            JSONArray json = JSON.parseArray(text);
            msg[0] = json.size() > 0 ? json.getString(0) : null;
            msg[1] = json.size() > 1 ? json.getString(1) : null;
        } else {
            String[] parts = text.split(",", 2);
            msg[0] = parts[0].trim();
            msg[1] = parts.length > 1 ? parts[1].trim() : null;
        }
        return msg;
    }
}
