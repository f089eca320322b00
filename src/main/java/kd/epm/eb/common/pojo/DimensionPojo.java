package kd.epm.eb.common.pojo;

public class DimensionPojo {
    private Long dimensionIdLong;
    private String dimensionNumberString;

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public void setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }
}
