package kd.epm.eb.common.pojo;

public class SystemImportPojo {
    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public SystemImportPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }
}
