/*
 * Last wizard step, at index 2, for form "eb_disscheme_otherbase". It has a previous step but no
 * next, and uses the default data methods.
 */
package kd.epm.eb.formplugin.erp.wizard;

public class OtherWizard implements IWizard {

    @Override
    public int getIndex() {
        return 2;
    }

    @Override
    public String getFormId() {
        return "eb_disscheme_otherbase";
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
