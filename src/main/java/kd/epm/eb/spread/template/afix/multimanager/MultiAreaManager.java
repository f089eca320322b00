package kd.epm.eb.spread.template.afix.multimanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager.SheetLines;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/** One area of a fixed report: its range, row and column members, headers, data sheet and the cells changed. */
public class MultiAreaManager {

    private String areaIndex;
    private Map<String,PageViewDimMember> areaPageViewDims = new LinkedHashMap<>();
    private RangeModel areaRange;
    private Map<String,Integer> colDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private List<List<CellDimMember>> colpartitionDimMems = new SheetLines();
    private Map<String,CellDimMember> colpartitionDimMemsByCol = new LinkedHashMap<>();
    private List<String> colpartitionDims = new ArrayList<>();
    /** The area's sheet with its data, kept apart from the spread manager's JSON (the report caches it by area). */
    private transient MultiAreaManager.AreaDataInfo data;
    private Map<String,List<PropertyObj>> dimPropertys = new LinkedHashMap<>();
    private transient IEbSpreadManager ebSpreadManager;
    private FixReportRowSeqDto fixReportRowSeqDto;
    private int floatonWhere;
    private Map<String,Integer> rowDimPosMap = new LinkedHashMap<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<List<CellDimMember>> rowpartitionDimMems = new SheetLines();
    private Map<String,CellDimMember> rowpartitionDimMemsByRow = new LinkedHashMap<>();
    private List<String> rowpartitionDims = new ArrayList<>();
    private ECell scopeCell;
    private String startpoint;
    private Set<String> toDeleteData = new LinkedHashSet<>();
    private Set<String> updatedData = new LinkedHashSet<>();
    private boolean hasCellHyperLinkInfo;

    public MultiAreaManager() {
    }

    /**
     * Lays an area of a fixed template out. The area's sheet starts at its start position
     * (startPosition, relative to the range's first cell); its first rows hold the members of the
     * column dimensions (a row for each column header: dimension or property), its first columns
     * those of the row dimensions (a column for each row header), the rest are its value cells.
     * The report takes the header rows and columns out of the sheet as it opens
     * (FixReportRowColDeleteHelper): all of them where the area does not float, the rows of the
     * column dimensions where it floats on rows, none where it floats on columns. The data sheet
     * is the area's sheet as the template holds it (the report trims it so); the members of each
     * row (column) are kept by row (column) of the trimmed sheet, in the order of the headers;
     * header rows (columns) that stay hold none.
     */
    public MultiAreaManager(IEbSpreadManager ebSpreadManager, IMultiAreaSetting setting) {
        this.ebSpreadManager = ebSpreadManager;
        this.areaIndex = setting.getAreaRangeStart();
        this.areaRange = new RangeModel(setting.getAreaRange());
        rowpartitionDims.addAll(setting.getRowdims());
        colpartitionDims.addAll(setting.getColdims());
        rowHeaders.addAll(setting.getRowHeaders());
        colHeaders.addAll(setting.getColHeaders());
        if (setting.getDimPropertys() != null) {
            dimPropertys.putAll(setting.getDimPropertys());
        }
        rowDimPosMap = DimPropertyHelper.getDimPosMap(rowHeaders);
        colDimPosMap = DimPropertyHelper.getDimPosMap(colHeaders);
        fixReportRowSeqDto = setting.getRowSeq();
        floatonWhere = setting.getFloatOnWhere();
        hasCellHyperLinkInfo = setting.getCellHyperLinkMap() != null && !setting.getCellHyperLinkMap().isEmpty();
        for (IViewPointDimensionEntry entry : setting.getAreaViewpointmembentry()) {
            if (entry.getDimension() != null && entry.getMember() != null) {
                String number = entry.getMember().getNumber();
                if (ebSpreadManager instanceof EbSpreadManager) {
                    number = ((EbSpreadManager) ebSpreadManager).getRealMember(entry.getDimension().getNumber(), number);
                }
                areaPageViewDims.put(entry.getDimension().getNumber(), new PageViewDimMember(number, true));
            }
        }
        Point start = FixTemplateHelper.getAbsolutePosPoint(setting.getAreaRange(), setting.getStartPosition());
        this.startpoint = start == null ? "0:0" : setting.getStartPosition();
        int rows = areaRange.getY_end() - getValueAreaStart().getRow_start() + 1;
        int cols = areaRange.getX_end() - getValueAreaStart().getCol_start() + 1;
        ESheet sheet = new ESheet();
        if (setting.getAreaSheet() != null) {
            setting.getAreaSheet().iteratorECells(cell -> sheet.setECell(cell.getRow(), cell.getCol(), ECell.cloneECell(cell)));
        }
        sheet.setValueAreaRowStart(keptHeaderRows());
        sheet.setValueAreaColStart(keptHeaderCols());
        data = new AreaDataInfo();
        data.setDataSheet(sheet);
        for (int r = headerRows() - keptHeaderRows(); r < rows; r++) {
            rowpartitionDimMems.add(r < headerRows() ? null : members(sheet, rowDimPosMap, rowHeaders.size(), r, true));
        }
        for (int c = headerCols() - keptHeaderCols(); c < cols; c++) {
            colpartitionDimMems.add(c < headerCols() ? null : members(sheet, colDimPosMap, colHeaders.size(), c, false));
        }
    }

    /** The rows of the column headers (a row for each column dimension and each of its properties). */
    private int headerRows() {
        return colpartitionDims.size() + FixTemplateHelper.getPropertyCount(dimPropertys, colpartitionDims);
    }

    /** The columns of the row headers (a column for each row dimension and each of its properties). */
    private int headerCols() {
        return rowpartitionDims.size() + FixTemplateHelper.getPropertyCount(dimPropertys, rowpartitionDims);
    }

    /** The header rows that stay on the report's sheet: the properties' where the area floats on rows, all where on columns. */
    private int keptHeaderRows() {
        return floatonWhere == 1 ? headerRows() : floatonWhere == 0 ? headerRows() - colpartitionDims.size() : 0;
    }

    /** The header columns that stay on the report's sheet: all where the area floats. */
    private int keptHeaderCols() {
        return floatonWhere == -1 ? 0 : headerCols();
    }

    /** The members that the header cells of a data row (or column) of the sheet name, by header position. */
    private List<CellDimMember> members(ESheet sheet, Map<String, Integer> dimPos, int headers, int line, boolean isRow) {
        List<CellDimMember> members = new ArrayList<>(headers);
        for (int i = 0; i < headers; i++) {
            members.add(null);
        }
        IModelCacheHelper cache = ebSpreadManager == null ? null : ebSpreadManager.getModelCacheHelper();
        for (Map.Entry<String, Integer> dim : dimPos.entrySet()) {
            ECell cell = isRow ? sheet.getECellNotAdd(line, dim.getValue()) : sheet.getECellNotAdd(dim.getValue(), line);
            Object number = cell == null ? null : cell.getUserObject("number");
            if (number == null || String.valueOf(number).isEmpty()) {
                continue;
            }
            if (ebSpreadManager instanceof EbSpreadManager) {
                number = ((EbSpreadManager) ebSpreadManager).getRealMember(dim.getKey(), String.valueOf(number));
            }
            Member member = cache == null ? null : cache.getMember(dim.getKey(),
                DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dim.getKey(), areaIndex), String.valueOf(number));
            boolean metric = SysDimensionEnum.Metric.getNumber().equals(dim.getKey());
            boolean leaf = member == null || member.isLeaf();
            CellDimMember m = metric ? new MetricCellDimMember(leaf, String.valueOf(number)) : new CellDimMember(leaf, String.valueOf(number));
            m.setDimNumber(dim.getKey());
            m.setPartition(areaIndex);
            members.set(dim.getValue(), m);
        }
        return members;
    }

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

    /** The members of the area's columns by column of its sheet (header columns hold none; null past the last). */
    public List<List<CellDimMember>> getColpartitionDimMems() {
        if (!(colpartitionDimMems instanceof SheetLines)) {
            colpartitionDimMems = new SheetLines(colpartitionDimMems);
        }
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

    /** The members of the area's rows by row of its sheet (header rows hold none; null past the last). */
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        if (!(rowpartitionDimMems instanceof SheetLines)) {
            rowpartitionDimMems = new SheetLines(rowpartitionDimMems);
        }
        return rowpartitionDimMems;
    }

    /** The row members of a row of the area's data (0 is its first data row). */
    public Map<String,CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return line(rowpartitionDimMems, rowpartitionDims, row);
    }

    private static Map<String, CellDimMember> line(List<List<CellDimMember>> lines, List<String> dims, int index) {
        Map<String, CellDimMember> map = new LinkedHashMap<>();
        if (index >= 0 && index < lines.size() && lines.get(index) != null) {
            List<CellDimMember> members = lines.get(index);
            for (int i = 0; i < members.size(); i++) {
                CellDimMember m = members.get(i);
                if (m == null) {
                    continue;
                }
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

    /** The value cells of the area on the report's sheet. */
    public CellArea getValueArea() {
        ValueArea start = getValueAreaStart();
        return new CellArea(start.getData_row_start(), start.getData_col_start(), Math.max(areaRange.getY_end() - start.getData_row_start() + 1, 0),
            Math.max(areaRange.getX_end() - start.getData_col_start() + 1, 0));
    }

    /**
     * Where the area's sheet lies on the report's sheet, as the area stands now (its range and
     * start point move as rows and columns come and go): its first row and column (the range's
     * first cell plus the start point), and its first value row and column (after the header
     * rows and columns that stay).
     */
    public MultiAreaManager.ValueArea getValueAreaStart() {
        String[] xy = startpoint == null ? new String[] {"0", "0"} : startpoint.split(":");
        int rowStart = areaRange.getY_start() + Integer.parseInt(xy[1].trim());
        int colStart = areaRange.getX_start() + Integer.parseInt(xy[0].trim());
        return new ValueArea(keptHeaderRows(), keptHeaderCols(), rowStart + keptHeaderRows(), colStart + keptHeaderCols(), rowStart, colStart);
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
