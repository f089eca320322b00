package kd.epm.eb.spread.template;

public class TemplateRemoveHelper {

    private static final TemplateRemoveHelper INSTANCE = new TemplateRemoveHelper();

    public static TemplateRemoveHelper getInstance() {
        return INSTANCE;
    }
}
