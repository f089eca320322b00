package kd.epm.eb.business.erp.dto;

/**
 * The snapshot of a distributed dimension: the dimension as JSON text.
 */
public class DimensionSnapshotDto {

    private String dimension;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
