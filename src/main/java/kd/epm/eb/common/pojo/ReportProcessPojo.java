/*
 * A plain bean with a void setter and a getter for each of its twelve fields. Because the setters
 * return void, the JavaBeans Introspector sees each field as a read-write property. The chaining
 * setters elsewhere in this package return this and so are not recognised that way.
 */
package kd.epm.eb.common.pojo;

/**
 * A report instance (eb_reportprocess): the report of a template for an entity, budget period,
 * version and data type.
 */
public class ReportProcessPojo {
    /**
     * Every id here is a Long wrapper and reads null until set.
     */
    private Long id;
    private Long modelId;
    private Long templateId;
    /**
     * Number and name are stored beside templateId and are not derived from it. Setting templateId
     * leaves them unchanged, and the same holds for the entity fields.
     */
    private String templateNumber;
    private String templateName;
    private Long entityId;
    private String entityNumber;
    private String entityName;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    /**
     * A free string; no check of its value is made in this class.
     */
    private String status;

    public Long getId() {
        return id;
    }

    /**
     * Returns void, so calls cannot be chained as with the other pojos.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
