package kd.epm.eb.business.template;

public class TemplateService {

    private static final TemplateService INSTANCE = new TemplateService();

    public static TemplateService getInstance() {
        return INSTANCE;
    }
}
