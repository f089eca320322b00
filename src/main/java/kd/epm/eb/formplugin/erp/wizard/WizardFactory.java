/*
 * Creates wizard step objects from a fixed class array. A step's position in the array is the
 * index passed to createWizard, and createAllWizards builds all of them in that order.
 */
package kd.epm.eb.formplugin.erp.wizard;

/**
 * 数据分发引导插件动态创建类
 */
public class WizardFactory {
    private static final Class<? extends IWizard>[] WIZARD_CLASSES = new Class[]{
            TemplateWizard.class, DimensionMemberWizard.class, OtherWizard.class};

    public static IWizard createWizard(int index) {
        // An out-of-range index returns null. A class that fails to instantiate through its
        // no-argument constructor also returns null, so the array from createAllWizards can
        // contain nulls.
        if (index < 0 || index >= WIZARD_CLASSES.length) {
            return null;
        }
        try {
            return WIZARD_CLASSES[index].newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static IWizard[] createAllWizards() {
        IWizard[] wizards = new IWizard[WIZARD_CLASSES.length];
        for (int i = 0; i < wizards.length; i++) {
            wizards[i] = createWizard(i);
        }
        return wizards;
    }
}
