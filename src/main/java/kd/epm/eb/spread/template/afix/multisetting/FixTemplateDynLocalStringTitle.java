package kd.epm.eb.spread.template.afix.multisetting;

import kd.bos.dataentity.entity.ILocaleString;

public class FixTemplateDynLocalStringTitle {

    private ILocaleString preTextLocaleString;
    private ILocaleString sufTextLocaleString;

    public ILocaleString getPreTextLocaleString() {
        return preTextLocaleString;
    }

    public ILocaleString getSufTextLocaleString() {
        return sufTextLocaleString;
    }

    public void setPreTextLocaleString(ILocaleString preTextLocaleString) {
        this.preTextLocaleString = preTextLocaleString;
    }

    public void setSufTextLocaleString(ILocaleString sufTextLocaleString) {
        this.sufTextLocaleString = sufTextLocaleString;
    }
}
