package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

public class BatchMembEntity {

    private List<IDimension> dimensions = new ArrayList<>();
    private List<RowColDimMember[]> memberRows = new ArrayList<>();
    private Object totalRowFormatList;

    public void addDimension(long arg0, String arg1, String arg2, int arg3, String arg4) {
        throw new UnsupportedOperationException("addDimension");
    }

    public void addRow() {
        throw new UnsupportedOperationException("addRow");
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public Object getTotalRowFormatList() {
        return totalRowFormatList;
    }
}
