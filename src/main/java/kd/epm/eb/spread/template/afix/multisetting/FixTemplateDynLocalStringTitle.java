/*
 * Carries two locale-aware texts as a serializable bean with plain getters and setters and no
 * checks; either text is null until its setter runs.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class FixTemplateDynLocalStringTitle implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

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
