/*
 * Holds one view of a dimension as a plain bean whose values pass through the setters unchecked,
 * so an unset id reads as 0 and text fields as null.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** A view (management scheme) of a dimension (eb_dimensionview) as the Excel add-in lists it. */
public class ExcelDimensionViewEntity {

    private long id;
    private String number;
    private String name;
    /**
     * Names the dimension the view belongs to by its number, not its id.
     */
    private String dimNumber;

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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
