package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.List;

public class RelationWriteResult {
    private List<Object> errorMarkList;
    private int count;

    public List<Object> getErrorMarkList() {
        return errorMarkList;
    }

    public int getCount() {
        return count;
    }
}
