package kd.epm.eb.spread.template;

public class TemplateFactory {

    public static ITemplateModel buildTemplateModel() {
        throw new UnsupportedOperationException("buildTemplateModel");
    }
}
