/*
 * Holds rows of MultiDimMemberVal values together with the DimViewInfo list for the dimensions.
 * Its setters return void, so calls cannot be chained.
 */
package kd.epm.eb.common.pojo.MultiDim;

import java.util.List;

public class MultiDimMembResult {
    private List<List<MultiDimMemberVal>> memberRows;
    private List<DimViewInfo> dimViewInfos;

    public void setMemberRows(List<List<MultiDimMemberVal>> memberRows) {
        this.memberRows = memberRows;
    }

    public void setDimViewInfos(List<DimViewInfo> dimViewInfos) {
        this.dimViewInfos = dimViewInfos;
    }
}
