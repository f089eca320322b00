package kd.epm.eb.common.pojo;

public class DimensionPojo {
    private String dimensionNumberString;

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
