package kd.epm.eb.spread.template;

public class TemplateRemoveHelper {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
