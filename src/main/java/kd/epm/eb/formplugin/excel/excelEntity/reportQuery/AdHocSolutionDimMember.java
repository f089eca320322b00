package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/** A member chosen for a dimension in a query scheme of the Excel add-in. */
public class AdHocSolutionDimMember {

    private String dimNumber;
    private String number;
    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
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
}
