package kd.epm.eb.business.template.lang;

public class TemplateMultiLangService {

    private static final TemplateMultiLangService INSTANCE = new TemplateMultiLangService();

    public static TemplateMultiLangService getInstance() {
        return INSTANCE;
    }
}
