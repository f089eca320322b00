package kd.epm.eb.spread.template;

public class TemplatePropHelper {

    private static final TemplatePropHelper INSTANCE = new TemplatePropHelper();

    public static TemplatePropHelper getInstance() {
        return INSTANCE;
    }
}
