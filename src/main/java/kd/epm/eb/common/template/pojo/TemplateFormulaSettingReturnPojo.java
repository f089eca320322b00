package kd.epm.eb.common.template.pojo;

public class TemplateFormulaSettingReturnPojo {
    private TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo;
    private String formulaType;
    private boolean clearBoolean;
    private String preText;
    private String sufText;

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

    public String getPreText() {
        return preText;
    }

    public String getSufText() {
        return sufText;
    }
}
