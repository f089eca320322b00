package kd.epm.eb.spread.template;

/** Creates empty template models. */
public class TemplateFactory {

    public static ITemplateModel buildTemplateModel() {
        return new DefaultTemplateModel();
    }
}
