package kd.epm.eb.spread.template.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/** An in-process cache of parsed template models, by model and template JSON. */
public class TemplateCache {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /** The model of a template's JSON; parsed once per model and JSON (each call gets its own copy). */
    public static ITemplateModel getTemplate(long modelId, String templateData) {
        if (templateData == null) {
            return null;
        }
        String key = modelId + ":" + templateData.hashCode() + ":" + templateData.length();
        String json = CACHE.computeIfAbsent(key, k -> TemplateModelJSONUtil.toJSONString(TemplateModelJSONUtil.parseITemplateModel(templateData)));
        return TemplateModelJSONUtil.parseITemplateModel(json);
    }

    /** Empties the cache. */
    public static void remove() {
        CACHE.clear();
    }
}
