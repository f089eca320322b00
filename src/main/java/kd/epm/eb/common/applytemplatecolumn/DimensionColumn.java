package kd.epm.eb.common.applytemplatecolumn;

public class DimensionColumn {
    private Long dimensionId;
    private String key;

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getKey() {
        return key;
    }
}
