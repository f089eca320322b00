package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class MultiAreaSetting implements IMultiAreaSetting {

    private Object areaRange;
    private Object areaRangeStart;
    private Object areaSheet;
    private Object areaViewpointmembentry;
    private Object cellHyperLinkMap;
    private Object colHeaders;
    private Object coldims;
    private Object dimPropertys;
    private Object fixTemplateDynTitle;
    private Object floatInfos;
    private Object floatOnWhere;
    private Object rowHeaders;
    private Object rowSeq;
    private Object rowdims;
    private Object startPosition;

    public Object getAreaRange() {
        return areaRange;
    }

    public Object getAreaRangeStart() {
        return areaRangeStart;
    }

    public Object getAreaSheet() {
        return areaSheet;
    }

    public Object getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public Object getCellHyperLinkMap() {
        return cellHyperLinkMap;
    }

    public Object getColHeaders() {
        return colHeaders;
    }

    public Object getColdims() {
        return coldims;
    }

    public Object getDimPropertys() {
        return dimPropertys;
    }

    public Object getFixTemplateDynTitle() {
        return fixTemplateDynTitle;
    }

    public Object getFloatInfos() {
        return floatInfos;
    }

    public Object getFloatOnWhere() {
        return floatOnWhere;
    }

    public Object getRowHeaders() {
        return rowHeaders;
    }

    public Object getRowSeq() {
        return rowSeq;
    }

    public Object getRowdims() {
        return rowdims;
    }

    public Object getStartPosition() {
        return startPosition;
    }

    public void setAreaRange(String arg0) {
        this.areaRange = arg0;
    }

    public void setCellHyperLinkMap(Map<String,Set<CellHyperLinkPOJO>> arg0) {
        this.cellHyperLinkMap = arg0;
    }

    public void setFloatInfos(List<FloatInfo> arg0) {
        this.floatInfos = arg0;
    }

    public void setFloatOnWhere(int arg0) {
        this.floatOnWhere = arg0;
    }

    public static class FloatInfo {
        private int colEnd_offset;
        private int col_offset;
        private Set<Integer> lockCols;
        private RowColPartition partition;
        private int rangeType;
        private int rowEnd_offset;
        private int row_offset;
        private List<FixReportTotalTitleFormatDto> totalRowFormatInfos;
        private List<FixReportSortDiminfoDto> totalRowSortInfos;
        private boolean filterTopItems;

        public int getColEnd_offset() {
            return colEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public Set<Integer> getLockCols() {
            return lockCols;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public int getRangeType() {
            return rangeType;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public int getRow_offset() {
            return row_offset;
        }

        public List<FixReportTotalTitleFormatDto> getTotalRowFormatInfos() {
            return totalRowFormatInfos;
        }

        public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
            return totalRowSortInfos;
        }

        public boolean isFilterTopItems() {
            return filterTopItems;
        }

        public void setColEnd_offset(int arg0) {
            this.colEnd_offset = arg0;
        }

        public void setCol_offset(int arg0) {
            this.col_offset = arg0;
        }

        public void setFilterTopItems(boolean arg0) {
            this.filterTopItems = arg0;
        }

        public void setLockCols(Set<Integer> arg0) {
            this.lockCols = arg0;
        }

        public void setPartition(RowColPartition arg0) {
            this.partition = arg0;
        }

        public void setRangeType(int arg0) {
            this.rangeType = arg0;
        }

        public void setRowEnd_offset(int arg0) {
            this.rowEnd_offset = arg0;
        }

        public void setRow_offset(int arg0) {
            this.row_offset = arg0;
        }
    }
}
