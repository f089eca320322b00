package kd.epm.eb.spread.template;

public class TemplatePropHelper {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
