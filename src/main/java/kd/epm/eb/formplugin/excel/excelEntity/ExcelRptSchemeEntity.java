/*
 * Holds one task for the Excel add-in. ExcelBgTaskExecuteHelper.getRptTask fills one per distinct
 * sub task id from eb_taskprocess rows, keeping the first row seen for each id.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** A report scheme or task that the user may fill in the Excel add-in. */
public class ExcelRptSchemeEntity {

    private long id;
    private String number;
    private String name;
    /**
     * Filled from task.tasklist, so sub tasks of one task package share a parentId.
     */
    private long parentId;
    /**
     * Holds task.isclosed read as a string, not a named status.
     */
    private String status;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
