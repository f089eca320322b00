/*
 * Builds wizard step instances by position in a fixed class list: dimension, member, template,
 * then other. Each instance is created by reflection through the class's no-argument constructor.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

public class ReceiveWizardFactory {

    // 使用数组统一管理步骤类
    private static final Class<? extends IReceiveWizard>[] WIZARD_CLASSES = new Class[] {
            ReceiveDimensionWizard.class,
            ReceiveMemberWizard.class,
            ReceiveTemplateWizard.class,
            ReceiveOtherWizard.class
    };

    /**
     * 根据索引创建步骤实例
     */
    public static IReceiveWizard createWizard(int index) {
        // An out-of-range index or a failed instantiation both yield null, so the array from
        // createAllWizards may hold null slots.
        if (index < 0 || index >= WIZARD_CLASSES.length) {
            return null;
        }
        try {
            return WIZARD_CLASSES[index].newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 创建所有步骤实例
     */
    public static IReceiveWizard[] createAllWizards() {
        IReceiveWizard[] wizards = new IReceiveWizard[WIZARD_CLASSES.length];
        for (int i = 0; i < wizards.length; i++) {
            wizards[i] = createWizard(i);
        }
        return wizards;
    }

}
