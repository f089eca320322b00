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

    public void setPreTextLocaleString(ILocaleString arg0) {
        this.preTextLocaleString = arg0;
    }

    public void setSufTextLocaleString(ILocaleString arg0) {
        this.sufTextLocaleString = arg0;
    }
}
