package kd.epm.eb.common.pojo;

public class SystemImportPojo {
    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
