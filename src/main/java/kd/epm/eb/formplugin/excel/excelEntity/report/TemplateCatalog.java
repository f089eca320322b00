/*
 * ExcelBgTaskExecuteHelper.getExcelExecuteTaskList builds a flat list of these nodes: the task
 * package with parentId 0, the task under it, then each template under the task. The tree exists
 * only through id and parentId.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

/** A node of the report catalog that the Excel add-in shows: a catalog, a task, or a template (a leaf). */
public class TemplateCatalog {

    private long id;
    private String number;
    private String name;
    /**
     * Is 0 for the task package, the top node of that list.
     */
    private long parentId;
    /**
     * Set to true only on template nodes, and only those get templateType and dataSetId, so other
     * nodes keep null and 0 there.
     */
    private boolean template;
    private String templateType;
    private long dataSetId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }
}
