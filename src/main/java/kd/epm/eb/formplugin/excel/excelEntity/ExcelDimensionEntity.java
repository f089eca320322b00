/*
 * Holds one dimension of a model as a plain bean whose setters store values unchecked, so an unset
 * id and seq read as 0 and text fields as null.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** A dimension of a model as the Excel add-in lists it. */
public class ExcelDimensionEntity {

    private long id;
    private String number;
    private String name;
    /**
     * A second identifier kept beside number; neither is derived from the other here.
     */
    private String shortNumber;
    /**
     * Defaults to 0, so dimensions whose seq is never set all share the same value.
     */
    private int seq;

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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
