package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo {
    private DynamicInfoCollection dynamicInfoCollection;
    private String templateName;
    private Long templateId;

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setDynamicInfoCollection(DynamicInfoCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }
}
