/*
 * Holds the settings of one area of a fixed template and serves them through IMultiAreaSetting.
 * MultiAreaManager's constructor reads them to lay the area out: it copies the dimension and
 * header lists, the viewpoint members and the properties, and takes the range, start position,
 * float direction and row sequence as they stand. Float ranges of the area are kept as FloatInfo
 * entries. The getters return the live collections, so callers that fill a setting add to them.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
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

public class MultiAreaSetting implements IMultiAreaSetting, Serializable {

    private String areaRange;
    private String areaRangeStart;
    private ISheet areaSheet;
    /**
     * Starts empty and has no setter, so it is never null; MultiAreaManager iterates it without a
     * check and skips entries that lack a dimension or a member.
     */
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    /**
     * MultiAreaManager only asks whether this map is non-null and non-empty; the setter may store
     * null, which counts as no links.
     */
    private Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkMap = new LinkedHashMap<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    /**
     * Each column dimension, plus each of its properties in dimPropertys, gives the area one
     * header row; for example, two dimensions with one property make three rows.
     */
    private List<String> coldims = new ArrayList<>();
    /**
     * May be set to null; MultiAreaManager then copies nothing and counts no property rows or
     * columns.
     */
    private Map<String,List<PropertyObj>> dimPropertys = new LinkedHashMap<>();
    private List<FixTemplateDynTitle> fixTemplateDynTitle = new ArrayList<>();
    private List<MultiAreaSetting.FloatInfo> floatInfos = new ArrayList<>();
    /** Where the area floats: -1 nowhere, 0 on rows, 1 on columns. */
    private int floatOnWhere = -1;
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private FixReportRowSeqDto rowSeq;
    private List<String> rowdims = new ArrayList<>();
    /**
     * Read as "col:row" offsets from the range's first cell, so "1:2" moves the area's sheet one
     * column right and two rows down; MultiAreaManager uses "0:0" when the helper returns no point
     * for it.
     */
    private String startPosition;
    private boolean userStyle;

    public String getAreaRange() {
        return areaRange;
    }

    /** The first cell of the area's range ("A1" of "A1:D10"): the area's index. */
    public String getAreaRangeStart() {
        // A stored start wins; otherwise this is the part before the first colon, so a range with
        // no colon is returned whole and a null range gives null.
        if (areaRangeStart == null && areaRange != null) {
            return areaRange.split(":")[0];
        }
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

    /**
     * MultiAreaManager keeps header rows by this value. With three header rows from two column
     * dimensions, 1 keeps all three, 0 keeps only the property row and -1 keeps none; header
     * columns are kept for any value but -1.
     */
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    /**
     * Null means the area has no sequence column; MultiAreaManager passes the value on as it is.
     */
    public FixReportRowSeqDto getRowSeq() {
        return rowSeq;
    }

    public List<String> getRowdims() {
        return rowdims;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public void setCellHyperLinkMap(Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkMap) {
        this.cellHyperLinkMap = cellHyperLinkMap;
    }

    public void setDimPropertys(Map<String,List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    public void setRowSeq(FixReportRowSeqDto rowSeq) {
        this.rowSeq = rowSeq;
    }

    public void setUserStyle(boolean userStyle) {
        this.userStyle = userStyle;
    }

    /**
     * Settings of one float range of the area: its offsets, locked columns, partition, range type,
     * and total-row format and sort entries; the collections start empty, but their setters store
     * whatever is passed, null included.
     */
    public static class FloatInfo implements Serializable {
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

        public void setColEnd_offset(int colEnd_offset) {
            this.colEnd_offset = colEnd_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }

        public void setFilterTopItems(boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        public void setLockCols(Set<Integer> lockCols) {
            this.lockCols = lockCols;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }

        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public void setTotalRowFormatInfos(List<FixReportTotalTitleFormatDto> totalRowFormatInfos) {
            this.totalRowFormatInfos = totalRowFormatInfos;
        }

        public void setTotalRowSortInfos(List<FixReportSortDiminfoDto> totalRowSortInfos) {
            this.totalRowSortInfos = totalRowSortInfos;
        }
    }
}
