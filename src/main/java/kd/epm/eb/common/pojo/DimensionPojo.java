/*
 * Names a dimension by id and number; the setters return this for chaining, and the class is
 * Serializable with a fixed serialVersionUID.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class DimensionPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has a setter but no getter; only the number can be read back.
     */
    private Long dimensionIdLong;
    private String dimensionNumberString;

    public DimensionPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public DimensionPojo setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }
}
