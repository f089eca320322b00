package kd.epm.eb.common.pojo.examine;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExamineFormulaInfo {
    private DynamicObjectCollection dynamicInfoCollection;
    private String templateName;
    private Long templateId;

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setDynamicInfoCollection(DynamicObjectCollection dynamicInfoCollection) {
        this.dynamicInfoCollection = dynamicInfoCollection;
    }
}
