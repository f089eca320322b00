package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;

public class BatchMembEntity {

    private List<IDimension> dimensions = new ArrayList<>();
    private List<RowColDimMember[]> memberRows = new ArrayList<>();
    private List<List<FixReportSortDiminfoDto>> sortInfoList = new ArrayList<>();
    private Object totalRowFormatList;

    public void addDimension(long arg0, String arg1, String arg2, int arg3, String arg4) {
        throw new UnsupportedOperationException("addDimension");
    }

    public void addRow() {
        throw new UnsupportedOperationException("addRow");
    }

    public void delRows(int[] arg0) {
        throw new UnsupportedOperationException("delRows");
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    public Object getTotalRowFormatList() {
        return totalRowFormatList;
    }

    public void moveRow(int[] arg0, boolean arg1) {
        throw new UnsupportedOperationException("moveRow");
    }
}
