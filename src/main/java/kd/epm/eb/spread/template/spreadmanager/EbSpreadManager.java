/*
 * Builds and holds the layout of a dynamic report. initModelObj copies ids, views and formula maps
 * from the template. buildReportManager then resets the layout state, resolves page and viewpoint
 * members through the process variables, crosses the row and column partitions into per-line
 * member lists, and writes headers into the book's first sheet. Those lists, indexed by sheet row
 * and column, answer getRowpartitionDimMemsByRow and getColpartitionDimMemsByCol. pageViewDims and
 * alldimensionWithMembers are live maps that PageViewPanelDraw also writes into. collapseNode and
 * expandNode track hidden rows by the "level" tag of header cells.
 */
package kd.epm.eb.spread.template.spreadmanager;

import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Lays a dynamic template out on a sheet and answers which members a cell stands for.
 * The row dimensions take the first columns, the column dimensions the first rows; each row
 * (column) of the value area is one combination of the row (column) partitions' members.
 * Page and viewpoint dimensions hold one member for the whole sheet.
 */
public class EbSpreadManager implements IEbSpreadManager {

    /**
     * Separator inside the "row,col" keys of toDeleteData.
     */
    private static final String DELETE_SEPAR = ",";

    private ITemplateModel templateModel;
    private IEBook ebook;
    private Long modelId;
    private Long datasetid;
    private Long busModelid;
    private Long processId;
    private String processType;
    /** The values of the template's variables for the process (ReportVarUtil.getVarValues), as laid out. */
    private transient Map<String, Map<String, String>> varValues;
    private Long reportProcessId;
    /**
     * Maps a dimension number to the one member used across the sheet for page and viewpoint
     * dimensions. The map is final and is cleared on each build, so callers holding it keep seeing
     * the same map.
     */
    private final Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>();
    /**
     * Row dimensions in first-seen order across all row partitions. A dimension's index here is
     * its header column and the value metricRowIndex refers to.
     */
    private final List<String> rowpartitionDims = new ArrayList<>();
    /**
     * Column dimensions in first-seen order. A dimension's index here is its header row and the
     * value metricColIndex refers to.
     */
    private final List<String> colpartitionDims = new ArrayList<>();
    /** The members of each sheet row (header rows have none), by sheet row; null past the last. */
    private final List<List<CellDimMember>> rowpartitionDimMems = new SheetLines();
    /** The members of each sheet column (header columns have none), by sheet column; null past the last. */
    private final List<List<CellDimMember>> colpartitionDimMems = new SheetLines();
    /**
     * Every member number used per dimension, from page, viewpoint and partition members, in
     * insertion order without repeats.
     */
    private final Map<String, Set<String>> alldimensionWithMembers = new LinkedHashMap<>();
    /**
     * Copied from the template in initModelObj, so changes here do not reach the template's own
     * map.
     */
    private Map<String, Long> dimemsionViews = new LinkedHashMap<>();
    private Map<String, Map<String, String>> formulaMap = new LinkedHashMap<>();
    private Map<String, Map<String, String>> outAreaHyperLink = new LinkedHashMap<>();
    /**
     * Maps a metric number to its data type, filled from the model cache during
     * buildReportManager.
     */
    private final Map<String, Integer> metricDatatypeMap = new LinkedHashMap<>();
    private final List<MultiAreaManager> multiAreaManager = new ArrayList<>();
    private final Set<String> toDeleteData = new LinkedHashSet<>();
    /**
     * Sheet rows hidden by collapseNode; expandNode takes rows out as it shows them again.
     */
    private final Set<Integer> collapsedRows = new LinkedHashSet<>();
    private Map<String, List<Long>> approveBillDimMembers = new LinkedHashMap<>();
    private Map<String, Set<String>> sysCurVarValueMap = new LinkedHashMap<>();
    private Map<String, Long> sysCurVarViewMap = new LinkedHashMap<>();
    /**
     * Index of the metric dimension in rowpartitionDims, or of the account dimension when there is
     * no metric; null when neither is a row dimension.
     */
    private Integer metricRowIndex;
    private Integer metricColIndex;
    private boolean hasFloat;
    private boolean isPreview;
    private int maxSize;
    private boolean needCheckPerm;
    private boolean needHandleIndents;
    private boolean needMergeCells;
    private boolean showNumber;
    private boolean showMetricNumber;
    private String varFlagStr;

    /** Takes the template's model, dataset, business model and dimension views. */
    @Override
    public void initModelObj(ITemplateModel model) {
        // Stored even when null; in that case the ids, views and maps keep the values of the
        // previous call.
        this.templateModel = model;
        if (model == null) {
            return;
        }
        this.modelId = model.getModelId();
        BgTemplate base = model.getTemplateBaseInfo();
        if (base != null) {
            this.datasetid = base.getDatasetID();
            this.busModelid = base.getBizModel();
        }
        // The views are copied, while formulaMap and outAreaHyperLink share the template's own
        // maps.
        this.dimemsionViews = new LinkedHashMap<>(model.getDimemsionViews());
        this.formulaMap = model.getFormulaMap();
        this.outAreaHyperLink = model.getOutAreaHyperLink();
    }

    /** Lays the template out on the first sheet of the book (a new book when there is none). */
    @Override
    public void buildReportManager(ITemplateModel model) {
        initModelObj(model);
        if (ebook == null) {
            // A book is created only when there is none; an existing book is reused and its first
            // sheet rewritten.
            ebook = new EBook(new String[] {"Sheet1"});
        }
        // The state is cleared before the null check, so building with a null model leaves an
        // empty layout.
        pageViewDims.clear();
        alldimensionWithMembers.clear();
        rowpartitionDims.clear();
        colpartitionDims.clear();
        rowpartitionDimMems.clear();
        colpartitionDimMems.clear();
        collapsedRows.clear();
        if (model == null) {
            return;
        }
        // Variable values load only when a process id is set and the template uses variables.
        // Otherwise they stay null, and getRealMember passes null to ReportVarUtil.
        varValues = processId == null || !TemplateVarUtil.isVarTemplate(model) ? null
                : ReportVarUtil.getVarValues(processType, modelId, processId, model.getTemplateBaseInfo() == null ? null : model.getTemplateBaseInfo().getVarBase());
        // Records only metrics that have a data type.
        for (Member m : getModelCacheHelper().getMembers(0L, SysDimensionEnum.Metric.getNumber())) {
            if (m.getDatatype() != null) {
                metricDatatypeMap.put(m.getNumber(), Integer.valueOf(m.getDatatype()));
            }
        }
        for (IPageDimensionEntry e : model.getPagemembentry()) {
            // A page dimension uses only its first member on the sheet. An entry with no members
            // is left out of pageViewDims.
            if (e.getDimension() != null && !e.getMembers().isEmpty()) {
                String number = getRealMember(e.getDimension().getNumber(), e.getMembers().get(0).getNumber());
                pageViewDims.put(e.getDimension().getNumber(), new PageViewDimMember(number, true));
                addUsed(e.getDimension().getNumber(), number);
            }
        }
        // Viewpoint members go into the same map after the page members, so a dimension present in
        // both ends up with the viewpoint member.
        for (IViewPointDimensionEntry e : model.getViewpointmembentry()) {
            if (e.getDimension() != null && e.getMember() != null) {
                String number = getRealMember(e.getDimension().getNumber(), e.getMember().getNumber());
                pageViewDims.put(e.getDimension().getNumber(), new PageViewDimMember(number, true));
                addUsed(e.getDimension().getNumber(), number);
            }
        }
        IPartitionSetting partitions = model.getPartitionSetting();
        if (partitions != null) {
            layout(partitions.getRowPartition(), rowpartitionDims, rowpartitionDimMems);
            layout(partitions.getColPartition(), colpartitionDims, colpartitionDimMems);
            // Prepends one empty line per column-header row, so index i of rowpartitionDimMems is
            // sheet row i. For example, two column dimensions and three row combinations give size
            // 5: rows 0-1 are empty and rows 2-4 hold members.
            for (int i = 0; i < colpartitionDims.size(); i++) {
                rowpartitionDimMems.add(0, new ArrayList<>());
            }
            // Prepends one empty line per row-header column, so index j of colpartitionDimMems is
            // sheet column j.
            for (int i = 0; i < rowpartitionDims.size(); i++) {
                colpartitionDimMems.add(0, new ArrayList<>());
            }
        }
        // Computed after layout because it reads the final dimension lists.
        metricRowIndex = indexOfMetric(rowpartitionDims);
        metricColIndex = indexOfMetric(colpartitionDims);
        writeSheet(ebook.getSheet(0));
    }

    /**
     * Each partition's lines are appended after the previous partition's, so partitions stack one
     * after another along the axis.
     */
    private void layout(List<RowColPartition> partitions, List<String> dims, List<List<CellDimMember>> lines) {
        for (RowColPartition p : partitions) {
            List<IRowColDimensionEntry> entries = p.getRowColDimensionEntries();
            for (IRowColDimensionEntry e : entries) {
                // dims gathers each dimension once, even when several partitions use it. Entries
                // without a dimension are skipped here and in the crossing below.
                if (e.getDimension() != null && !dims.contains(e.getDimension().getNumber())) {
                    dims.add(e.getDimension().getNumber());
                }
                if (e.isFloat()) {
                    hasFloat = true;
                }
            }
            // Starts from one empty combination and multiplies it by each entry's members, so
            // {A,B} then {X,Y} give AX, AY, BX, BY. An entry with no members empties every
            // combination, and the partition then adds no lines.
            List<List<CellDimMember>> combos = new ArrayList<>();
            combos.add(new ArrayList<>());
            for (IRowColDimensionEntry e : entries) {
                if (e.getDimension() == null) {
                    continue;
                }
                String dim = e.getDimension().getNumber();
                List<List<CellDimMember>> next = new ArrayList<>();
                for (List<CellDimMember> combo : combos) {
                    for (IDimensionMember m : e.getMembers()) {
                        List<CellDimMember> line = new ArrayList<>(combo);
                        line.add(cellMember(dim, m, p.getRowColNumber()));
                        next.add(line);
                        // Runs once per member per combination; the set keeps a single copy of
                        // each number.
                        addUsed(dim, m.getNumber());
                    }
                }
                combos = next;
            }
            for (List<CellDimMember> combo : combos) {
                // A partition whose entries all lack a dimension keeps only the starting empty
                // combination, which is dropped here.
                if (!combo.isEmpty()) {
                    lines.add(combo);
                }
            }
        }
    }

    /**
     * Members of the metric dimension are built as MetricCellDimMember and all others as
     * CellDimMember. Each one is tagged with its dimension and partition number.
     */
    private static CellDimMember cellMember(String dim, IDimensionMember m, String partition) {
        boolean metric = SysDimensionEnum.Metric.getNumber().equals(dim);
        CellDimMember c = metric ? new MetricCellDimMember(true, m.getNumber()) : new CellDimMember(true, m.getNumber());
        c.setDimNumber(dim);
        c.setPartition(partition);
        return c;
    }

    private void addUsed(String dim, String member) {
        if (dim != null && member != null) {
            alldimensionWithMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member);
        }
    }

    /**
     * Falls back to the account dimension only when the metric dimension is absent.
     */
    private static Integer indexOfMetric(List<String> dims) {
        int i = dims.indexOf(SysDimensionEnum.Metric.getNumber());
        if (i < 0) {
            i = dims.indexOf(SysDimensionEnum.Account.getNumber());
        }
        return i < 0 ? null : i;
    }

    /** Writes the headers (member numbers, tagged with "dimnumber" and "number") and the empty value area. */
    private void writeSheet(ISheet sheet) {
        if (sheet == null) {
            return;
        }
        // The sheet is cleared first, so a rebuild leaves no cells from the previous layout.
        sheet.clear();
        // There is one header row per column dimension and one header column per row dimension, so
        // the value area starts at (headerRows, headerCols).
        int headerRows = colpartitionDims.size();
        int headerCols = rowpartitionDims.size();
        if (sheet instanceof AbstractESheet) {
            AbstractESheet s = (AbstractESheet) sheet;
            s.setValueAreaRowStart(headerRows);
            s.setValueAreaColStart(headerCols);
            s.setDimRowStart(headerRows);
            s.setDimColStart(headerCols);
        }
        // The row header for sheet row i runs across columns 0 to n-1, one cell per member of that
        // row's combination.
        for (int i = headerRows; i < rowpartitionDimMems.size(); i++) {
            List<CellDimMember> line = rowpartitionDimMems.get(i);
            for (int j = 0; j < line.size(); j++) {
                header(sheet.getECell(i, j), line.get(j));
            }
        }
        // Column headers are written transposed: member j of column i's line goes to sheet row j,
        // column i.
        for (int i = headerCols; i < colpartitionDimMems.size(); i++) {
            List<CellDimMember> line = colpartitionDimMems.get(i);
            for (int j = 0; j < line.size(); j++) {
                header(sheet.getECell(j, i), line.get(j));
            }
        }
        // Calls getECell on every value cell to lay out the empty value area.
        for (int r = headerRows; r < rowpartitionDimMems.size(); r++) {
            for (int c = headerCols; c < colpartitionDimMems.size(); c++) {
                sheet.getECell(r, c);
            }
        }
    }

    private static void header(ECell cell, CellDimMember m) {
        // Every header gets level 0. With all levels equal, collapseNode stops at the next row and
        // hides nothing.
        cell.setValue(m.getDimMemberNumber());
        cell.setUserObject("dimnumber", m.getDimNumber());
        cell.setUserObject("number", m.getDimMemberNumber());
        cell.setUserObject("level", 0);
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        // Returns an empty map for header rows and for rows past the end. A dimension repeated
        // within a line keeps its last member.
        return toMap(rowpartitionDimMems, row);
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return toMap(colpartitionDimMems, col);
    }

    /** Lines by sheet index that give null past the last one, as the report processes read them. */
    public static final class SheetLines extends ArrayList<List<CellDimMember>> {
        private static final long serialVersionUID = 1L;

        public SheetLines() {
        }

        public SheetLines(List<List<CellDimMember>> lines) {
            super(lines);
        }

        @Override
        public List<CellDimMember> get(int index) {
            // A negative index or one past the end gives null instead of throwing
            // IndexOutOfBoundsException; size and iteration are unchanged.
            return index >= 0 && index < size() ? super.get(index) : null;
        }
    }

    private static Map<String, CellDimMember> toMap(List<List<CellDimMember>> lines, int idx) {
        Map<String, CellDimMember> map = new LinkedHashMap<>();
        if (idx >= 0 && idx < lines.size()) {
            for (CellDimMember m : lines.get(idx)) {
                map.put(m.getDimNumber(), m);
            }
        }
        return map;
    }

    /** Hides the rows below a row header that lie deeper (by the "level" tag) than it; the result has "indexes". */
    public Map<String, Object> collapseNode(int row, int col) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Integer> indexes = new ArrayList<>();
        ISheet sheet = ebook == null ? null : ebook.getSheet(0);
        ECell node = sheet == null ? null : sheet.getECellNotAdd(row, col);
        if (node != null) {
            int level = levelOf(node);
            // Walks down from the row below the node and stops at a missing cell or one at the
            // node's level or above. For a level-1 node at row 4 with rows 5-8 at levels 2, 3, 2,
            // 1, rows 5-7 are hidden and row 8 stops the walk.
            for (int r = row + 1; r < sheet.getRealMaxRows(); r++) {
                ECell cell = sheet.getECellNotAdd(r, col);
                if (cell == null || levelOf(cell) <= level) {
                    break;
                }
                indexes.add(r);
                // collapsedRows is a set, so collapsing the same node twice reports the rows again
                // but stores them once.
                collapsedRows.add(r);
            }
        }
        result.put("indexes", indexes);
        result.put("count", indexes.size());
        return result;
    }

    /** Shows again the rows below a row header that were collapsed; the result has "indexes" and "count". */
    public Map<String, Object> expandNode(int row, int col, boolean allLevels) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Integer> indexes = new ArrayList<>();
        ISheet sheet = ebook == null ? null : ebook.getSheet(0);
        ECell node = sheet == null ? null : sheet.getECellNotAdd(row, col);
        if (node != null) {
            int level = levelOf(node);
            for (int r = row + 1; r < sheet.getRealMaxRows(); r++) {
                ECell cell = sheet.getECellNotAdd(r, col);
                if (cell == null || levelOf(cell) <= level) {
                    break;
                }
                // Without allLevels, only direct children (level + 1) are shown and deeper rows
                // stay collapsed. remove returns false for rows that were not collapsed, so those
                // are not reported. For example, with a level-1 node and collapsed rows at levels
                // 2 and 3, allLevels false shows only the level-2 row.
                if ((allLevels || levelOf(cell) == level + 1) && collapsedRows.remove(r)) {
                    indexes.add(r);
                }
            }
        }
        result.put("indexes", indexes);
        result.put("count", indexes.size());
        return result;
    }

    private static int levelOf(ECell cell) {
        Object level = cell.getUserObject("level");
        // A missing or non-numeric level counts as 0.
        return level instanceof Number ? ((Number) level).intValue() : 0;
    }

    /** The area of a fixed report at a cell; a dynamic report has no areas. */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        return null;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    public Long getModelid() {
        return modelId;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    @Override
    public void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink) {
        this.outAreaHyperLink = outAreaHyperLink;
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        return metricDatatypeMap;
    }

    @Override
    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    @Override
    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    /** Cells ("row,col") whose data is to be deleted at the next save. */
    @Override
    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    @Override
    public String getDeleteSepar() {
        return DELETE_SEPAR;
    }

    @Override
    public boolean isHasFloat() {
        return hasFloat;
    }

    @Override
    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    /** The member a number stands for in the report of the process: a variable's value, else the number itself. */
    public String getRealMember(String dimNumber, String number) {
        return ReportVarUtil.getRealDimByVar(modelId, number, dimNumber, varValues);
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        // Must be set before buildReportManager for variable values to be loaded.
        this.processId = processId;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        // Passed to ReportVarUtil.getVarValues on the next buildReportManager.
        this.processType = processType;
    }

    @Override
    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    public Map<String, Set<String>> getSysCurVarValueMap() {
        return sysCurVarValueMap;
    }

    @Override
    public void setSysCurVarValueMap(Map<String, Set<String>> sysCurVarValueMap) {
        this.sysCurVarValueMap = sysCurVarValueMap;
    }

    public Map<String, Long> getSysCurVarViewMap() {
        return sysCurVarViewMap;
    }

    @Override
    public void setSysCurVarViewMap(Map<String, Long> sysCurVarViewMap) {
        this.sysCurVarViewMap = sysCurVarViewMap;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    @Override
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public boolean isNeedHandleIndents() {
        return needHandleIndents;
    }

    public void setNeedHandleIndents(boolean needHandleIndents) {
        this.needHandleIndents = needHandleIndents;
    }

    public boolean isNeedMergeCells() {
        return needMergeCells;
    }

    public void setNeedMergeCells(boolean needMergeCells) {
        this.needMergeCells = needMergeCells;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    @Override
    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public boolean isShowMetricNumber() {
        return showMetricNumber;
    }

    @Override
    public void setShowMetricNumber(boolean showMetricNumber) {
        this.showMetricNumber = showMetricNumber;
    }

    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // Looks up the cache by the modelId that initModelObj set; before that call, modelId is
        // null.
        return ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public Model getModelobj() {
        return getModelCacheHelper().getModelobj();
    }

    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel model) {
        // Works from the given model, not the one laid out. Each page dimension maps to every
        // cache member that its members' numbers and scopes match, with no variable substitution
        // and no exclusion. A dimension with no matches still gets an empty set.
        Map<String, Set<Member>> scope = new LinkedHashMap<>();
        if (model == null) {
            return scope;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getModelId());
        for (IPageDimensionEntry e : model.getPagemembentry()) {
            if (e.getDimension() == null) {
                continue;
            }
            String dim = e.getDimension().getNumber();
            Set<Member> members = scope.computeIfAbsent(dim, k -> new LinkedHashSet<>());
            Long viewId = model.getDimemsionViews().get(dim);
            for (IDimensionMember m : e.getMembers()) {
                // A null lookup result is skipped. Members matched more than once appear once in
                // the set.
                List<Member> found = cache.getMember(dim, viewId, m.getNumber(), m.getScope());
                if (found != null) {
                    members.addAll(found);
                }
            }
        }
        return scope;
    }

    @Override
    public Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex, Integer floatSeq) {
        // Uses the variable values loaded by the last buildReportManager.
        return resolveScopeByDimensionEntry(dimensionEntry, areaIndex, floatSeq, varValues);
    }

    /** The same, a variable member standing for the member of its value in varValues (ReportVarUtil.getVarValues). */
    public Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex, Integer floatSeq,
            Map<String, Map<String, String>> varValues) {
        Set<Member> scope = new LinkedHashSet<>();
        if (dimensionEntry == null || dimensionEntry.getDimension() == null) {
            return scope;
        }
        String dim = dimensionEntry.getDimension().getNumber();
        // An entry's own viewId, read only from DefaultRowColDimensionEntry, wins over the model's
        // view for the dimension. Long.valueOf throws NumberFormatException on a non-numeric id.
        Long viewId = dimensionEntry instanceof DefaultRowColDimensionEntry && ((DefaultRowColDimensionEntry) dimensionEntry).getViewId() != null
                ? Long.valueOf(((DefaultRowColDimensionEntry) dimensionEntry).getViewId()) : dimemsionViews.get(dim);
        IModelCacheHelper cache = getModelCacheHelper();
        Set<Member> excluded = new LinkedHashSet<>();
        for (IDimensionMember m : dimensionEntry.getMembers()) {
            // Each member number is first replaced through the variable values, then expanded by
            // its scope in the cache.
            List<Member> found = cache.getMember(dim, viewId, ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dim, varValues), m.getScope());
            if (found != null) {
                (m.getIsExclude() ? excluded : scope).addAll(found);
            }
        }
        // Exclusions are removed after all inclusions, so their order in the member list does not
        // matter. Including a member's range and excluding one member of it leaves the range
        // without that member, whichever comes first.
        scope.removeAll(excluded);
        return scope;
    }
}
