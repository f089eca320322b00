/*
 * Round-trips a spread manager through fastjson: toJson writes the class name of each object so
 * read can rebuild the same concrete types, accepting only class names under the kd.epm.eb.spread.
 * prefix.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** Writes a spread manager to JSON (with the class of each object) and reads it back. */
public class EbSpreadManagerSerializerUtil {

    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        // Class names written by toJson are only accepted on parse when they fall under this
        // prefix.
        CONFIG.addAccept("kd.epm.eb.spread.");
    }

    public static String toJson(IEbSpreadManager manager) {
        return manager == null ? null : JSON.toJSONString(manager, SerializerFeature.WriteClassName,
            SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreNonFieldGetter);
    }

    public static IEbSpreadManager read(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        Object obj = JSON.parseObject(json, Object.class, CONFIG);
        // Any other parse result, such as a plain JSON object, gives null instead of a cast error.
        return obj instanceof IEbSpreadManager ? (IEbSpreadManager) obj : null;
    }
}
