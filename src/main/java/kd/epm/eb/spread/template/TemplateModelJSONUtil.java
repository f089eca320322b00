package kd.epm.eb.spread.template;

public class TemplateModelJSONUtil {

    public static ITemplateModel parseITemplateModel(String arg0) {
        throw new UnsupportedOperationException("parseITemplateModel");
    }

    public static String toJSONString(ITemplateModel arg0) {
        throw new UnsupportedOperationException("toJSONString");
    }
}
