package kd.epm.eb.business.template.lang;

public class TemplateMultiLangDao {

    private static final TemplateMultiLangDao INSTANCE = new TemplateMultiLangDao();

    public static TemplateMultiLangDao getInstance() {
        return INSTANCE;
    }
}
