/*
 * An immutable pair of a dimension number and an optional view id. The one-argument constructor
 * delegates with a null view id.
 */
package kd.epm.eb.common.pojo.MultiDim;

/**
 * 多维成员选择中的一个维度及其视图（没有视图时为 null）
 */
public class DimViewInfo {
    private final String dimNumber;
    private final Long viewId;

    public DimViewInfo(String dimNumber) {
        this(dimNumber, null);
    }

    public DimViewInfo(String dimNumber, Long viewId) {
        this.dimNumber = dimNumber;
        this.viewId = viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }
}
