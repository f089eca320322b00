package kd.epm.eb.common.template.pojo;

import java.util.Map;

public class TemplateFormulaSettingOpenPojo {
    private Boolean showEntityPageView;
    private Map<String,String> formulaDimMap;
    private Object preText;
    private Object sufText;
    private String formulaType;
    private String rectString;

    public Boolean getShowEntityPageView() {
        return showEntityPageView;
    }

    public Map<String,String> getFormulaDimMap() {
        return formulaDimMap;
    }

    public Object getPreText() {
        return preText;
    }

    public Object getSufText() {
        return sufText;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public String getRectString() {
        return rectString;
    }
}
