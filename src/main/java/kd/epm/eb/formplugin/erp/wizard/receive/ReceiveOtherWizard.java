/*
 * Describes the step shown in form eb_receive_other, which allows going back but reports no next
 * step.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

public class ReceiveOtherWizard implements IReceiveWizard {
    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public String getFormId() {
        return "eb_receive_other";
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return false;
    }
}
