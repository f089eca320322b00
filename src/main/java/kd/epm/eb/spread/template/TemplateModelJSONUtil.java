package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Writes a template model to JSON and reads it back. The JSON names the class of each object
 * ("@type"), so the interfaces of the model come back as the classes that were written; only
 * classes of the template packages are accepted when reading; a field without a setter is read too.
 */
public class TemplateModelJSONUtil {

    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.addAccept("kd.epm.eb.spread.");
    }

    public static String toJSONString(ITemplateModel model) {
        if (model == null) {
            return null;
        }
        return JSON.toJSONString(model, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.IgnoreNonFieldGetter);
    }

    public static ITemplateModel parseITemplateModel(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        Object obj = JSON.parseObject(json, Object.class, CONFIG, Feature.SupportNonPublicField);
        if (obj instanceof ITemplateModel) {
            return (ITemplateModel) obj;
        }
        return JSON.parseObject(json, DefaultTemplateModel.class, CONFIG, Feature.SupportNonPublicField);
    }
}
