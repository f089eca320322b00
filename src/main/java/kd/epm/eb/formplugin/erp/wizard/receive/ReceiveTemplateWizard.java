/*
 * Describes the template step, shown in form eb_receive_template, with both a previous and a next
 * step available.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

public class ReceiveTemplateWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public String getFormId() {
        return "eb_receive_template";
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}
