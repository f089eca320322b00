package kd.epm.eb.spread.template.afix.multimanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

/** One area of a fixed report: its range, row and column members, headers, data sheet and the cells changed. */
public class MultiAreaManager {

    private String areaIndex;
    private Map<String,PageViewDimMember> areaPageViewDims = new LinkedHashMap<>();
    private RangeModel areaRange;
    private Map<String,Integer> colDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private List<List<CellDimMember>> colpartitionDimMems = new ArrayList<>();
    private Map<String,CellDimMember> colpartitionDimMemsByCol = new LinkedHashMap<>();
    private List<String> colpartitionDims = new ArrayList<>();
    private MultiAreaManager.AreaDataInfo data;
    private Map<String,List<PropertyObj>> dimPropertys = new LinkedHashMap<>();
    private IEbSpreadManager ebSpreadManager;
    private FixReportRowSeqDto fixReportRowSeqDto;
    private int floatonWhere;
    private Map<String,Integer> rowDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<List<CellDimMember>> rowpartitionDimMems = new ArrayList<>();
    private Map<String,CellDimMember> rowpartitionDimMemsByRow = new LinkedHashMap<>();
    private List<String> rowpartitionDims = new ArrayList<>();
    private ECell scopeCell;
    private String startpoint;
    private Set<String> toDeleteData = new LinkedHashSet<>();
    private Set<String> updatedData = new LinkedHashSet<>();
    private CellArea valueArea;
    private MultiAreaManager.ValueArea valueAreaStart;
    private boolean hasCellHyperLinkInfo;

    public String getAreaIndex() {
        return areaIndex;
    }

    public Map<String,PageViewDimMember> getAreaPageViewDims() {
        return areaPageViewDims;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public Map<String,Integer> getColDimPosMap() {
        return colDimPosMap;
    }

    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    /** The column members of a column of the area's data (0 is its first data column). */
    public Map<String,CellDimMember> getColpartitionDimMemsByCol(int col) {
        return line(colpartitionDimMems, colpartitionDims, col);
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public MultiAreaManager.AreaDataInfo getData() {
        return data;
    }

    public Map<String,List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    /** The sequence column of the area's rows, as its setting gives it; null for none. */
    public FixReportRowSeqDto getFixReportRowSeqDto() {
        return fixReportRowSeqDto;
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public Map<String,Integer> getRowDimPosMap() {
        return rowDimPosMap;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    /** The row members of a row of the area's data (0 is its first data row). */
    public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return line(rowpartitionDimMems, rowpartitionDims, row);
    }

    private static Map<String, CellDimMember> line(List<List<CellDimMember>> lines, List<String> dims, int index) {
        Map<String, CellDimMember> map = new LinkedHashMap<>();
        if (index >= 0 && index < lines.size()) {
            List<CellDimMember> members = lines.get(index);
            for (int i = 0; i < members.size(); i++) {
                CellDimMember m = members.get(i);
                String dim = m.getDimNumber() != null ? m.getDimNumber() : (i < dims.size() ? dims.get(i) : String.valueOf(i));
                map.put(dim, m);
            }
        }
        return map;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    /** The cell of the area's data at a row and column, or null. */
    public ECell getScopeCell(int row, int col) {
        return data == null || data.getDataSheet() == null ? null : data.getDataSheet().getECellNotAdd(row, col);
    }

    public String getStartpoint() {
        return startpoint;
    }

    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public Set<String> getUpdatedData() {
        return updatedData;
    }

    public CellArea getValueArea() {
        return valueArea;
    }

    public MultiAreaManager.ValueArea getValueAreaStart() {
        return valueAreaStart;
    }

    public boolean isHasCellHyperLinkInfo() {
        return hasCellHyperLinkInfo;
    }

    /**
     * The members of a floating entry's ranges (of the float range floatSeq of this area) whose
     * number or name holds the text (ignoring case), kept to the related members when the dimension
     * is in a relation and to the filter's members when there is one; at most size of them.
     */
    public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry dimensionEntry, String searchText, int size, Boolean inDimRelation, Set<String> relationMembers, Map<String,Map<String,String>> varValues, String entityNumber, String entityLongNumber, Integer rangeType, Set<String> filterMembers, Integer floatSeq) {
        List<Member> found = new ArrayList<>();
        if (ebSpreadManager == null) {
            return found;
        }
        String text = searchText == null ? "" : searchText.toLowerCase();
        for (Member member : ebSpreadManager.resolveScopeByDimensionEntry(dimensionEntry, areaIndex, floatSeq)) {
            if (found.size() >= size) {
                break;
            }
            boolean matches = member.getNumber().toLowerCase().contains(text) || (member.getName() != null && member.getName().toLowerCase().contains(text));
            boolean related = !Boolean.TRUE.equals(inDimRelation) || relationMembers == null || relationMembers.contains(member.getNumber());
            boolean filtered = filterMembers == null || filterMembers.isEmpty() || filterMembers.contains(member.getNumber());
            if (matches && related && filtered) {
                found.add(member);
            }
        }
        return found;
    }

    /** Loads the area's data sheet on first use (from the page cache, for example). */
    public void setSheetSupplier(Supplier<ESheet> supplier) {
        if (data == null) {
            data = new AreaDataInfo();
        }
        data.setSupplier(supplier);
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    /** Where the value area of an area starts on the sheet: its header row and column, and its first data row and column. */
    public static class ValueArea {

        private int row;
        private int col;
        private int data_row_start;
        private int data_col_start;
        private int row_start;
        private int col_start;

        public ValueArea() {
        }

        public ValueArea(int row, int col, int dataRowStart, int dataColStart, int rowStart, int colStart) {
            this(row, col, dataRowStart, dataColStart);
            this.row_start = rowStart;
            this.col_start = colStart;
        }

        /** The first row of the area on the sheet. */
        public int getRow_start() {
            return row_start;
        }

        /** The first column of the area on the sheet. */
        public int getCol_start() {
            return col_start;
        }

        public ValueArea(int row, int col, int dataRowStart, int dataColStart) {
            this.row = row;
            this.col = col;
            this.data_row_start = dataRowStart;
            this.data_col_start = dataColStart;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public int getData_row_start() {
            return data_row_start;
        }

        public int getData_col_start() {
            return data_col_start;
        }
    }

    /** The data of an area: its own sheet (loaded on first use through the supplier) and its counts. */
    public static class AreaDataInfo {

        private ESheet dataSheet;
        private Supplier<ESheet> supplier;
        private final Map<String, Object> info = new LinkedHashMap<>();

        public ESheet getDataSheet() {
            if (dataSheet == null && supplier != null) {
                dataSheet = supplier.get();
            }
            return dataSheet;
        }

        public void setDataSheet(ESheet dataSheet) {
            this.dataSheet = dataSheet;
        }

        void setSupplier(Supplier<ESheet> supplier) {
            this.supplier = supplier;
            this.dataSheet = null;
        }

        public ECell getECell(int row, int col) {
            ESheet sheet = getDataSheet();
            return sheet == null ? null : sheet.getECell(row, col);
        }

        /** A count of the area ("rowcount", "colcount"). */
        public Object get(String key) {
            if ("rowcount".equals(key) && getDataSheet() != null) {
                return getDataSheet().getRealMaxRows();
            }
            if ("colcount".equals(key) && getDataSheet() != null) {
                return getDataSheet().getRealMaxCols();
            }
            return info.get(key);
        }

        public void put(String key, Object value) {
            info.put(key, value);
        }
    }
}
