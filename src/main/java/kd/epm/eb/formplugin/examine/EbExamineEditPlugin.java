package kd.epm.eb.formplugin.examine;

import java.util.LinkedHashMap;
import java.util.Map;

/** The examine (check formula) edit form. */
public class EbExamineEditPlugin {
    /** The data that tells the formula editor (custom control) to add a text piece under the key. */
    public static Map<String, Object> packAddText(String key, String text) {
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("type", "addText");
        data.put("key", key);
        data.put("text", text);
        return data;
    }
}
