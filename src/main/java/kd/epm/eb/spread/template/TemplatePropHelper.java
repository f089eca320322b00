package kd.epm.eb.spread.template;

public class TemplatePropHelper {

    public static TemplatePropHelper getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
