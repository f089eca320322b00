package kd.epm.eb.spread.template.afix.multisetting;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting {

    private String areaRange;
    private String areaRangeStart;
    private ISheet areaSheet;
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    private Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkMap = new LinkedHashMap<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    private Map<String,List<PropertyObj>> dimPropertys = new LinkedHashMap<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitle = new ArrayList<>();
    private List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<>();
    private int floatOnWhere;
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private FixReportRowSeqDto rowSeq;
    private List<String> rowdims = new ArrayList<>();
    private String startPosition;
    private boolean userStyle;

    public String getAreaRange() {
        return areaRange;
    }

    public String getAreaRangeStart() {
        return areaRangeStart;
    }

    public ISheet getAreaSheet() {
        return areaSheet;
    }

    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public Map<String,Set<CellHyperLinkPOJO>> getCellHyperLinkMap() {
        return cellHyperLinkMap;
    }

    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public List<String> getColdims() {
        return coldims;
    }

    public Map<String,List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public List<FixTemplateDynTitle> getFixTemplateDynTitle() {
        return fixTemplateDynTitle;
    }

    public List<MultiAreaSetting.FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public FixReportRowSeqDto getRowSeq() {
        return rowSeq;
    }

    public List<String> getRowdims() {
        return rowdims;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setAreaRange(String arg0) {
        this.areaRange = arg0;
    }

    public void setCellHyperLinkMap(Map<String,Set<CellHyperLinkPOJO>> arg0) {
        this.cellHyperLinkMap = arg0;
    }

    public void setDimPropertys(Map<String,List<PropertyObj>> arg0) {
        this.dimPropertys = arg0;
    }

    public void setFloatInfos(List<FloatInfo> arg0) {
        this.floatInfos = (List<MultiAreaSetting.FloatInfo>) arg0;
    }

    public void setFloatOnWhere(int arg0) {
        this.floatOnWhere = arg0;
    }

    public void setRowSeq(FixReportRowSeqDto arg0) {
        this.rowSeq = arg0;
    }

    public void setUserStyle(boolean arg0) {
        this.userStyle = arg0;
    }

    public static class FloatInfo {
        private int colEnd_offset;
        private int col_offset;
        private Set<Integer> lockCols = new LinkedHashSet<>();
        private RowColPartition partition;
        private int rangeType;
        private int rowEnd_offset;
        private int row_offset;
        private List<FixReportTotalTitleFormatDto> totalRowFormatInfos = new ArrayList<>();
        private List<FixReportSortDiminfoDto> totalRowSortInfos = new ArrayList<>();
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

        public void setTotalRowFormatInfos(List<FixReportTotalTitleFormatDto> arg0) {
            this.totalRowFormatInfos = arg0;
        }

        public void setTotalRowSortInfos(List<FixReportSortDiminfoDto> arg0) {
            this.totalRowSortInfos = arg0;
        }
    }
}
