/*
 * Holds one member the user may see as a plain bean. Unlike ExcelDimMemberEntity, it carries no
 * dimension number, level or sequence.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** A member the user may see, as the Excel add-in lists it. */
public class ExcelDynamicMemberEntity {

    private long id;
    private String number;
    private String name;
    /**
     * Refers to the parent by number; it stays null until set.
     */
    private String parentNumber;
    /**
     * Defaults to false until set.
     */
    private boolean leaf;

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

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
