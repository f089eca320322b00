package kd.epm.eb.formplugin.excel.excelEntity.report;

/**
 * A report that the Excel add-in works on, as it chose it from its task catalog: the model, the
 * task package (parentId, eb_tasklist) and sub task (taskId, subTaskNumber, eb_task), the template
 * (its type code as eb_templateentity.templatetype holds it), the organisation in its view, and
 * the report process (processId, eb_reportprocess) with its task process (taskProcessId).
 */
public class ExcelReportBaseInfo {

    private long modelId;
    private Long parentId;
    private long taskId;
    private String subTaskNumber;
    private long templateId;
    private String templateNumber;
    private String templateName;
    private String templateType;
    private long orgId;
    private long orgViewId;
    private long processId;
    private long taskProcessId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getSubTaskNumber() {
        return subTaskNumber;
    }

    public void setSubTaskNumber(String subTaskNumber) {
        this.subTaskNumber = subTaskNumber;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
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

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }
}
