package kd.epm.eb.business.templateperm;

public class TemplatePermUpgradeHelper {

    private static final TemplatePermUpgradeHelper INSTANCE = new TemplatePermUpgradeHelper();

    public static TemplatePermUpgradeHelper getInstance() {
        return INSTANCE;
    }
}
