/*
 * Extends the base column with only a boxed dimension id, which stays null until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

/** A column of a dimension's members. */
public class DimensionColumn extends BaseColumn {
    private Long dimensionId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
