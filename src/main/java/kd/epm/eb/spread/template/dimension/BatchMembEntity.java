package kd.epm.eb.spread.template.dimension;

import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;

public class BatchMembEntity {

    private List<IDimension> dimensions;
    private List<RowColDimMember[]> memberRows;
    private List<List<FixReportSortDiminfoDto>> sortInfoList;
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

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    public Object getTotalRowFormatList() {
        return totalRowFormatList;
    }
}
