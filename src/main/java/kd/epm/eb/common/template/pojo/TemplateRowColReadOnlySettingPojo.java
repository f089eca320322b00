/*
 * Serializable holder of a read-only setting for one template, model and part: a map from string
 * keys to MemberCondition lists, plus a row flag. All fields start null and are filled through
 * setters.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.f7.MemberCondition;

public class TemplateRowColReadOnlySettingPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The map and its lists are stored by reference, and serialization requires the supplied Map,
     * List and MemberCondition objects to be serializable.
     */
    private Map<String,List<MemberCondition>> readOnlyInfoMap;
    private Long templateId;
    private Long modelId;
    private String partNumber;
    /**
     * A Boolean, so null is a third state besides true and false.
     */
    private Boolean isRow;

    public Map<String,List<MemberCondition>> getReadOnlyInfoMap() {
        return readOnlyInfoMap;
    }

    public void setReadOnlyInfoMap(Map<String,List<MemberCondition>> readOnlyInfoMap) {
        this.readOnlyInfoMap = readOnlyInfoMap;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public void setIsRow(Boolean isRow) {
        this.isRow = isRow;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Boolean getIsRow() {
        return isRow;
    }
}
