package kd.epm.eb.business.template;

public class TemplateFormulaUtil {

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }
}
