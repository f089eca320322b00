/*
 * Serializable result of a formula setting. It wraps the TemplateFormulaSettingOpenPojo that was
 * opened and adds a formula type, a clear flag and localized prefix and suffix text.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class TemplateFormulaSettingReturnPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo;
    private String formulaType;
    /**
     * Primitive, so it reads false until setClearBoolean is called, unlike the nullable fields
     * beside it.
     */
    private boolean clearBoolean;
    /**
     * Localized ILocaleString here, while the wrapped open pojo holds plain String prefix and
     * suffix. The two sets of fields are separate and nothing copies one into the other.
     */
    private ILocaleString preText;
    private ILocaleString sufText;

    public TemplateFormulaSettingOpenPojo getTemplateFormulaSettingOpenPojo() {
        return templateFormulaSettingOpenPojo;
    }

    public void setTemplateFormulaSettingOpenPojo(TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo) {
        this.templateFormulaSettingOpenPojo = templateFormulaSettingOpenPojo;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public boolean getClearBoolean() {
        return clearBoolean;
    }

    public void setClearBoolean(boolean clearBoolean) {
        this.clearBoolean = clearBoolean;
    }

    public ILocaleString getPreText() {
        return preText;
    }

    public ILocaleString getSufText() {
        return sufText;
    }

    public void setPreText(ILocaleString preText) {
        this.preText = preText;
    }

    public void setSufText(ILocaleString sufText) {
        this.sufText = sufText;
    }

    public String getFormulaType() {
        return formulaType;
    }
}
