/*
 * Holds one dimension member: its id, number, long number and name, its dimension's number and
 * short number, an optional view id and number, and, for an account member, a data set number. The
 * seven-argument constructor fills every field except the view fields, which only their setters
 * reach.
 */
package kd.epm.eb.common.dao.formula;

public class DimMemberPojo {
    private String dimNumber;
    private Long viewId;
    private String viewNumber;
    private String number;
    private Long id;
    private String name;

    private String dimShortNumber;
    private String longNumber;
    /** the number of the data set of an account member */
    private String dataModelNumber;

    /**
     * Leaves every field null for the setters to fill. The data set number has no setter, so it
     * stays null on this path.
     */
    public DimMemberPojo() {
    }

    /**
     * The argument order differs from the field order (long number third, name fourth), so
     * swapping two String arguments still compiles.
     */
    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber,
            String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setName(String name) {
        this.name = name;
    }
}
