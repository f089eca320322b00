package kd.epm.eb.common.template.pojo;

import java.io.Serializable;

import java.util.Map;

public class TemplateFormulaSettingOpenPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean showEntityPageView;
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
}
