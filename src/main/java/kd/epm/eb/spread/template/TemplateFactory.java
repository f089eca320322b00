package kd.epm.eb.spread.template;

public class TemplateFactory {

    public static Object buildTemplateModel() {
        throw new UnsupportedOperationException("buildTemplateModel");
    }
}
