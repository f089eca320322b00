/*
 * Wizard step at index 0 for form "epbs_mc_disscheme". It has no previous step, has a next step,
 * and uses the interface's default data methods.
 */
package kd.epm.eb.formplugin.erp.wizard;

/**
 * 基本信息步骤处理类
 */
public class BaseInfoWizard implements IWizard {

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public String getFormId() {
        return "epbs_mc_disscheme";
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
