/*
 * Describes the dimension step, shown in form eb_receive_dimension; it has no previous step but
 * allows moving to the next.
 */
package kd.epm.eb.formplugin.erp.wizard.receive;

public class ReceiveDimensionWizard implements IReceiveWizard {

    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public String getFormId() {
        return "eb_receive_dimension";
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return true;
    }
}
