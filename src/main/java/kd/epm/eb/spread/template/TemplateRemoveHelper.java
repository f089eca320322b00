package kd.epm.eb.spread.template;

public class TemplateRemoveHelper {

    public static TemplateRemoveHelper getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
