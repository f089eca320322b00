package kd.epm.eb.common.applytemplatecolumn;

/** A column of a dimension's members that a dimension relation limits. */
public class RelationDimensionColumn extends BaseColumn {
    private Long dimensionId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
