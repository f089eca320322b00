package kd.epm.eb.ebBusiness.template.multilang.service;

public class TemplateFormulaSettingBusinessService {

    private static final TemplateFormulaSettingBusinessService INSTANCE = new TemplateFormulaSettingBusinessService();

    public static TemplateFormulaSettingBusinessService getInstance() {
        return INSTANCE;
    }
}
