package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.ArrayList;
import java.util.List;

/** What an import of member combinations did: the faults of the rows and how many combinations it wrote. */
public class RelationWriteResult {
    private final List<ErrorMark> errorMarkList = new ArrayList<>();
    private int count;

    public List<ErrorMark> getErrorMarkList() {
        return errorMarkList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
