package kd.epm.eb.formplugin.excel.excelEntity;

/** A value of a metric's enumeration (eb_enumvalue) as the Excel add-in lists it. */
public class ExcelEnumValueEntity {

    private long id;
    private String enumNumber;
    private String enumName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEnumNumber() {
        return enumNumber;
    }

    public void setEnumNumber(String enumNumber) {
        this.enumNumber = enumNumber;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }
}
