package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;

public class FixtemplateSerializerUtil {

    public static ITemplateModel read(String arg0) {
        throw new UnsupportedOperationException("read");
    }

    public static String toJson(ITemplateModel arg0) {
        throw new UnsupportedOperationException("toJson");
    }
}
