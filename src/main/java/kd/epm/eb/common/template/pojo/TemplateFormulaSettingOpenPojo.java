/*
 * Serializable holder for a formula setting given when opening: a display flag, a map of dimension
 * strings, prefix and suffix text, a formula type and a rectangle string. Values pass through
 * accessors with no validation or defaults, so every field starts null.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;

import java.util.Map;

public class TemplateFormulaSettingOpenPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Boolean rather than a boolean, so an unset flag is null and callers must check before
     * unboxing.
     */
    private Boolean showEntityPageView;
    /**
     * Kept by reference, and serializing needs the supplied Map implementation to be serializable.
     */
    private Map<String,String> formulaDimMap;
    private String preText;
    private String sufText;
    private String formulaType;
    private String rectString;

    public Boolean getShowEntityPageView() {
        return showEntityPageView;
    }

    public Map<String,String> getFormulaDimMap() {
        return formulaDimMap;
    }

    public String getPreText() {
        return preText;
    }

    public String getSufText() {
        return sufText;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public String getRectString() {
        return rectString;
    }

    public void setShowEntityPageView(Boolean showEntityPageView) {
        this.showEntityPageView = showEntityPageView;
    }

    public void setFormulaDimMap(Map<String, String> formulaDimMap) {
        this.formulaDimMap = formulaDimMap;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public void setSufText(String sufText) {
        this.sufText = sufText;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public void setRectString(String rectString) {
        this.rectString = rectString;
    }
}
