/*
 * Holds one query scheme as its list shows it: the same header fields as AdHocSolution, but
 * without the chosen members.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/** A query scheme of the Excel add-in as its list shows it. */
public class ExcelViewSolution {

    private long id;
    private String number;
    private String name;
    /**
     * Links the scheme to a data set by id; it reads as 0 when unset.
     */
    private long dataSetId;
    /**
     * Defaults to false, and nothing in this bean acts on it.
     */
    private boolean locked;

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

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
