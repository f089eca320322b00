package kd.epm.eb.common.pojo.examine;

import java.io.Serializable;

import kd.epm.eb.common.model.DynamicInfoCollection;

/** A member area of a check formula (kept serialized in the check's page cache). */
public class ExamineFormulaInfo implements Serializable {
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
