package kd.epm.eb.ebBusiness.template.multilang.service;

public class TemplateTitleBusinessService {

    private static final TemplateTitleBusinessService INSTANCE = new TemplateTitleBusinessService();

    public static TemplateTitleBusinessService getInstance() {
        return INSTANCE;
    }
}
