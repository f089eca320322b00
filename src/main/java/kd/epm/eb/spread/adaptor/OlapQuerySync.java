/*
 * Reads cube facts through OlapFactTable.query over scopes built from the report's members,
 * matches each fact to the value cell whose members it carries, scales numbers by the template's
 * data unit, writes them into ECells and sends row, column and value maps to the spread container.
 * Dynamic reports use refreshCellData, which can limit rows to a view area and skips or records
 * rows in the shared refreshedRows set. Fixed reports use onlyQueryData first, then pass its map
 * to refreshFixCellData; both build MembersKey from members sorted by dimension number, so the two
 * keys line up. onlyQueryFloatMembers separately lists the member combinations with data for each
 * floating range, applying the filter list held in this object.
 */
package kd.epm.eb.spread.adaptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Fills the value cells of a report's sheet with the cube's data and sends them to the spread.
 * The data is read from the facts in the in-memory H2 database (OlapFactTable): each value cell
 * stands for its page members and its row's and column's members.
 */
public class OlapQuerySync {

    /**
     * Source of the model id, the data unit and the area settings; methods that need it check it
     * for null and fall back to a null model id or a unit of 1.
     */
    private final ITemplateModel templateModel;
    /**
     * When null, onlyQueryData and onlyQueryFloatMembers return empty lists, and refreshCellData
     * and refreshFixCellData write nothing.
     */
    private final IEbSpreadManager ebSpreadManager;
    private final ISpreadContainer spreadContainer;
    /**
     * When set, refreshCellData reads only the rows from its start row to its end row, clipped to
     * the sheet's value rows.
     */
    private ViewArea viewArea;
    private IModelCacheHelper modelCacheHelper;
    /**
     * Rows that refreshCellData has already written; it adds each row it reads, and skips these
     * rows when asked to read only new rows.
     */
    private Set<Integer> refreshedRows = new LinkedHashSet<>();
    private Long processId;
    private String processType;
    private Long rptEntityId;
    private String currentOrgNumber;
    private String currentOrgLongNumber;
    private Set<Long> bizRules = new LinkedHashSet<>();
    /** Whether the report is being exported (its container writes the cells into a workbook rather than to a page). */
    private boolean export;
    private boolean needCalcRule;
    private boolean isRuleExecution;
    /**
     * Applied by inFilter in onlyQueryFloatMembers; each map must pass for a fact's combination to
     * become a floating row.
     */
    private List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private Map relationGraphPointMemberMap = new LinkedHashMap<>();
    private boolean findRelationGraphPointCell;
    private AreasStyle relationGraphAreasStyle;
    /** The members of the cells to read, one map (dimension to members) for each group of cells; empty: the report's members. */
    private List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = new ArrayList<>();

    /**
     * Leaves modelCacheHelper null, so scopeMembers then uses only each member's own number
     * instead of its scope.
     */
    protected OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer) {
        this.templateModel = templateModel;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
    }

    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer,
            IModelCacheHelper modelCacheHelper) {
        this(templateModel, ebSpreadManager, spreadContainer);
        this.modelCacheHelper = modelCacheHelper;
    }

    /** A query of the view area (visible rows) of a dynamic report; rows already refreshed are known. */
    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer,
            ViewArea viewArea, Set<Integer> refreshedRows, List<Map<String, Set<CellDimMember>>> alldimensionWithMembers,
            List<Map<String, List<String[]>>> rowMemberRelMap, Map<String, List<String[]>> colMemberRelMap, IModelCacheHelper modelCacheHelper) {
        this(templateModel, ebSpreadManager, spreadContainer, modelCacheHelper);
        this.viewArea = viewArea;
        // A null set becomes an empty one, so every row of the view area is read on the first
        // refresh.
        setRefreshedRows(refreshedRows);
        // A null list keeps the empty default, which makes onlyQueryData read the spread manager's
        // full set of members.
        if (alldimensionWithMembers != null) {
            this.alldimensionWithMembers = alldimensionWithMembers;
        }
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /** The data of the report's cells by members key (dimensions in the order of the cube's key); the counter counts the cells read. */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean onlyRefreshedRows) {
        Map<MembersKey, Object> datas = new LinkedHashMap<>();
        if (ebSpreadManager == null) {
            return datas;
        }
        // Without a template the model id passed to the query is null.
        Long modelId = templateModel == null ? null : templateModel.getModelId();
        List<Map<String, Set<String>>> scopes = new ArrayList<>();
        // Each group becomes one query scope: its CellDimMembers are reduced to member numbers,
        // and members with a null number are dropped by addScope.
        for (Map<String, Set<CellDimMember>> group : alldimensionWithMembers) {
            Map<String, Set<String>> scope = new LinkedHashMap<>();
            group.forEach((dim, members) -> members.forEach(m -> addScope(scope, dim, m.getDimMemberNumber())));
            scopes.add(scope);
        }
        if (scopes.isEmpty()) {
            // Copied so the query works on its own map rather than the spread manager's.
            scopes.add(new LinkedHashMap<>(ebSpreadManager.getAlldimensionWithMembers()));
        }
        for (Map<String, Set<String>> scope : scopes) {
            for (Map.Entry<String, Object> e : OlapFactTable.query(modelId, ebSpreadManager.getDatasetid(), scope).entrySet()) {
                // The TreeMap orders members by dimension number, so the key depends only on the
                // members: Entity E1 and Account A1 give the values A1, E1 in that order;
                // refreshFixCellData builds its lookup keys the same way.
                Map<String, String> members = new TreeMap<>(OlapFactTable.members(e.getKey()));
                // Scopes may overlap: a fact returned twice keeps its later value but is counted
                // once, since only a first put returns null.
                if (datas.put(new MembersKey(members.values().toArray()), e.getValue()) == null && counter != null) {
                    counter.addOne();
                }
            }
        }
        return datas;
    }

    /**
     * The floating rows of the report's areas: for each float range of each area, the combinations
     * of members of its floating dimensions (within their scopes) that have data in the cube, within
     * the report's page members, the area's page members and fixed members and the report's filter.
     */
    public List<FloatRows> onlyQueryFloatMembers() {
        List<FloatRows> result = new ArrayList<>();
        if (templateModel == null || ebSpreadManager == null) {
            return result;
        }
        Long modelId = templateModel.getModelId();
        for (MultiAreaManager area : ebSpreadManager.getMultiAreaManager()) {
            IMultiAreaSetting setting = areaSetting(area);
            // Areas without a matching setting and areas whose floatonWhere is -1 have no floating
            // rows and are skipped.
            if (setting == null || area.getFloatonWhere() == -1) {
                continue;
            }
            int seq = 0;
            for (FloatInfo floatInfo : setting.getFloatInfos()) {
                // Taken before the partition check, so the sequence is the float info's position
                // in the setting's list: with infos [no partition, p], p gets 1.
                int floatSeq = seq++;
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                Map<String, Set<String>> scope = new LinkedHashMap<>();
                // The scope starts with the report's page members, then the area's; addScope adds
                // to the same set, so a dimension present in both holds both members.
                ebSpreadManager.getPageViewDims().forEach((dim, member) -> addScope(scope, dim, member == null ? null : member.getNumber()));
                area.getAreaPageViewDims().forEach((dim, member) -> addScope(scope, dim, member == null ? null : member.getNumber()));
                // With floatonWhere 0 the fixed members come from the column partition, otherwise
                // from the row partition; every member of every line is added.
                for (List<CellDimMember> line : area.getFloatonWhere() == 0 ? area.getColpartitionDimMems() : area.getRowpartitionDimMems()) {
                    for (CellDimMember member : line) {
                        addScope(scope, member.getDimNumber(), member.getDimMemberNumber());
                    }
                }
                List<String> floatDims = new ArrayList<>();
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (entry.getDimension() == null) {
                        continue;
                    }
                    String dim = entry.getDimension().getNumber();
                    floatDims.add(dim);
                    // A floating dimension is read only over its own entries' members, so any page
                    // or fixed member added above for it is removed first.
                    scope.remove(dim);
                    for (IDimensionMember member : entry.getMembers()) {
                        // Each entry member is widened to the members of its scope in the report's
                        // view, or kept as itself when that yields none.
                        for (String number : scopeMembers(dim, member)) {
                            addScope(scope, dim, number);
                        }
                    }
                }
                FloatRows floatRows = new FloatRows(area.getAreaIndex(), floatSeq, floatDims);
                // A set of lists, so facts that differ only in non-floating dimensions give one
                // row; rows keep the order in which they are first found.
                Set<List<String>> combinations = new LinkedHashSet<>();
                for (String key : OlapFactTable.query(modelId, ebSpreadManager.getDatasetid(), scope).keySet()) {
                    Map<String, String> members = OlapFactTable.members(key);
                    if (!inFilter(members)) {
                        continue;
                    }
                    // Members are taken in the order of floatDims, the same order passed to the
                    // FloatRows, so each item lines up with its dimension.
                    List<String> items = new ArrayList<>(floatDims.size());
                    for (String dim : floatDims) {
                        items.add(members.get(dim));
                    }
                    // A fact without a member on some floating dimension cannot fill a row and is
                    // left out.
                    if (!items.contains(null)) {
                        combinations.add(items);
                    }
                }
                for (List<String> items : combinations) {
                    FloatRows.FloatRow row = new FloatRows.FloatRow();
                    row.setColItems(items);
                    floatRows.getFloatRows().add(row);
                }
                result.add(floatRows);
            }
        }
        return result;
    }

    /** The template's setting of an area (the one of the same range). */
    private IMultiAreaSetting areaSetting(MultiAreaManager area) {
        // An area without a range has no setting, which makes onlyQueryFloatMembers skip it.
        if (area.getAreaRange() == null) {
            return null;
        }
        // The area's range is matched to a setting by its string form; the first equal setting
        // wins.
        String range = area.getAreaRange().toString();
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            if (range.equals(setting.getAreaRange())) {
                return setting;
            }
        }
        return null;
    }

    private static void addScope(Map<String, Set<String>> scope, String dim, String member) {
        // A null dimension or member adds nothing, leaving the scope without that entry rather
        // than holding a null.
        if (dim != null && member != null) {
            scope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member);
        }
    }

    /** The numbers of the members of a member's scope (itself, its children, ...) in the dimension's view of the report. */
    private List<String> scopeMembers(String dim, IDimensionMember member) {
        List<String> numbers = new ArrayList<>();
        if (modelCacheHelper == null) {
            numbers.add(member.getNumber());
            return numbers;
        }
        // The view id may be null when the report has no view for the dimension; it is passed on
        // as it is.
        Long viewId = ebSpreadManager.getDimemsionViews().get(dim);
        List<Member> members = modelCacheHelper.getMember(dim, viewId, member.getNumber(), member.getScope());
        // No member found in the cache falls back to the member's own number, so the scope never
        // loses the member itself.
        if (members == null || members.isEmpty()) {
            numbers.add(member.getNumber());
        } else {
            members.forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }

    /** Whether a cell's members pass the report's filter (each filter: dimension to the members kept). */
    private boolean inFilter(Map<String, String> members) {
        // Every filter and each of its entries must pass. A fact without a member on a filter's
        // dimension passes, as does an entry with a null or empty set; Entity E3 against a filter
        // keeping Entity E1 and E2 fails.
        for (Map<String, Set<String>> filter : filterMemberNumberList) {
            for (Map.Entry<String, Set<String>> e : filter.entrySet()) {
                String member = members.get(e.getKey());
                if (member != null && e.getValue() != null && !e.getValue().isEmpty() && !e.getValue().contains(member)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the data (by members key, dimensions sorted by number) into the value cells of the
     * sheet and sends them; a fixed report's into the value cells of each area whose row and
     * column name their members (their place on the report's sheet: the area's start plus the
     * cell's place on the area's sheet).
     */
    public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter) {
        // A report with areas is filled only through its areas; the first sheet is used only when
        // there are none.
        if (ebSpreadManager != null && !ebSpreadManager.getMultiAreaManager().isEmpty()) {
            List<Map<String, Object>> changed = new ArrayList<>();
            for (MultiAreaManager area : ebSpreadManager.getMultiAreaManager()) {
                refreshAreaCells(area, datas, changed);
            }
            if (spreadContainer != null && !changed.isEmpty()) {
                // All areas' cells go to the spread in one call.
                spreadContainer.updateCellValue(changed);
            }
            return;
        }
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null || ebSpreadManager.getEbook().getSheet(0) == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        // Values are divided by the report's unit multiplier; with no template or base info the
        // divisor is 1 and values are unchanged.
        BigDecimal unit = templateModel == null || templateModel.getTemplateBaseInfo() == null
            ? BigDecimal.ONE : getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
        List<Map<String, Object>> changed = new ArrayList<>();
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                // Sorted by dimension number to match the keys built by onlyQueryData.
                Map<String, String> members = new TreeMap<>(membersOf(r, c));
                Object value = datas.get(new MembersKey(members.values().toArray()));
                if (value instanceof BigDecimal) {
                    // Divided to ten decimals, rounding half up, then trimmed: 123456789 with unit
                    // "4" (10000) becomes 12345.6789.
                    value = plain(((BigDecimal) value).divide(unit, 10, BigDecimal.ROUND_HALF_UP));
                }
                ECell cell = sheet.getECell(r, c);
                cell.setValue(value);
                // Every cell is sent, including those without data, so a cell with a stale value
                // is cleared to null.
                changed.add(getPacageCellMap(cell));
            }
        }
        if (spreadContainer != null && !changed.isEmpty()) {
            spreadContainer.updateCellValue(changed);
        }
    }

    private void refreshAreaCells(MultiAreaManager area, Map<MembersKey, Object> datas, List<Map<String, Object>> changed) {
        // An area without a data sheet or a value area start has no cells to fill and adds nothing
        // to the changes.
        ISheet sheet = area.getData() == null ? null : area.getData().getDataSheet();
        if (sheet == null || area.getValueAreaStart() == null) {
            return;
        }
        BigDecimal unit = templateModel == null || templateModel.getTemplateBaseInfo() == null
            ? BigDecimal.ONE : getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
        int rowStart = area.getValueAreaStart().getRow_start();
        int colStart = area.getValueAreaStart().getCol_start();
        // Rows run from the sheet's value start up to the number of row partition lines, columns
        // likewise up to the number of column partition lines.
        for (int r = sheet.getValueAreaRowStart(); r < area.getRowpartitionDimMems().size(); r++) {
            Map<String, CellDimMember> rowMembers = area.getRowpartitionDimMemsByRow(r);
            // A row or column lacking a member for one of its partition dimensions has no full set
            // of members and is left unfilled.
            if (rowMembers.size() < area.getRowpartitionDims().size()) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < area.getColpartitionDimMems().size(); c++) {
                Map<String, CellDimMember> colMembers = area.getColpartitionDimMemsByCol(c);
                if (colMembers.size() < area.getColpartitionDims().size()) {
                    continue;
                }
                Map<String, String> members = new TreeMap<>();
                // Later puts replace earlier ones for the same dimension: the area's page members
                // override the report's, and row and column members override both.
                ebSpreadManager.getPageViewDims().forEach((dim, m) -> { if (m != null) members.put(dim, m.getNumber()); });
                area.getAreaPageViewDims().forEach((dim, m) -> { if (m != null) members.put(dim, m.getNumber()); });
                rowMembers.values().forEach(m -> members.put(m.getDimNumber(), m.getDimMemberNumber()));
                colMembers.values().forEach(m -> members.put(m.getDimNumber(), m.getDimMemberNumber()));
                Object value = datas.get(new MembersKey(members.values().toArray()));
                if (value instanceof BigDecimal) {
                    value = plain(((BigDecimal) value).divide(unit, 10, BigDecimal.ROUND_HALF_UP));
                }
                ECell cell = sheet.getECell(r, c);
                cell.setValue(value);
                Map<String, Object> sent = new LinkedHashMap<>();
                // With the area starting at row 5, the area's row 2 is sent as row 7; columns are
                // shifted in the same way.
                sent.put("r", r + rowStart);
                sent.put("c", c + colStart);
                sent.put("v", value);
                changed.add(sent);
            }
        }
    }

    /** The multiplier of a data unit: ten to the unit's power ("0" is yuan, "4" ten thousand); 1 when blank or unknown. */
    public static BigDecimal getDataUnit(String dataUnit) {
        // A null or blank unit means no scaling.
        if (dataUnit == null || dataUnit.trim().isEmpty()) {
            return BigDecimal.ONE;
        }
        try {
            int index = Integer.parseInt(dataUnit.trim());
            // Only powers 0 to 12 are accepted: "4" gives 10000, while "13", "-1" or any
            // non-number give 1.
            return index >= 0 && index <= 12 ? BigDecimal.TEN.pow(index) : BigDecimal.ONE;
        } catch (NumberFormatException e) {
            return BigDecimal.ONE;
        }
    }

    /** For each metric of the template: whether it follows the report's unit, and its own unit's multiplier. */
    public static Map<String, Pair<Boolean, BigDecimal>> getUnitSettings(ITemplateModel templateModel) {
        Map<String, Pair<Boolean, BigDecimal>> settings = new LinkedHashMap<>();
        if (templateModel != null) {
            for (MetricCellStyleInfo info : templateModel.getMetricCellStyleInfo()) {
                if (info.getMetricNumber() != null) {
                    // Metrics without a number are skipped; a later style of the same metric
                    // replaces the earlier one.
                    settings.put(info.getMetricNumber(), new Pair<>(info.getUseRptunit(), getDataUnit(info.getUnit())));
                }
            }
        }
        return settings;
    }

    /** Reads the data of the value cells (of the view area, when one is set) into the sheet and sends the cells; the count of cells with data. */
    public int refreshCellData(boolean onlyRefreshedRows) {
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null || ebSpreadManager.getEbook().getSheet(0) == null) {
            return 0;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Long modelId = templateModel == null ? null : templateModel.getModelId();
        Long datasetId = ebSpreadManager.getDatasetid();
        // One query over the report's full set of members serves every cell; the map is copied
        // before it is passed on.
        Map<String, Set<String>> scope = new LinkedHashMap<>(ebSpreadManager.getAlldimensionWithMembers());
        Map<String, Object> facts = OlapFactTable.query(modelId, datasetId, scope);
        BigDecimal unit = templateModel == null || templateModel.getTemplateBaseInfo() == null
            ? BigDecimal.ONE : getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
        List<Map<String, Object>> changed = new ArrayList<>();
        int count = 0;
        // Rows are clipped to both the value area and the view: value rows 3 to 99 with a view of
        // 50 to 200 give rows 50 to 99, end included.
        int rowStart = viewArea == null ? sheet.getValueAreaRowStart() : Math.max(sheet.getValueAreaRowStart(), viewArea.getStartrow());
        int rowEnd = viewArea == null ? sheet.getRealMaxRows() - 1 : Math.min(sheet.getRealMaxRows() - 1, viewArea.getEndrow());
        for (int r = rowStart; r <= rowEnd; r++) {
            // Skipping happens only on request; otherwise rows already read are read again and
            // written over.
            if (onlyRefreshedRows && refreshedRows.contains(r)) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, String> members = membersOf(r, c);
                // The cell's members in page, row, column order are turned into the fact table's
                // key, the same key stored on the cell below.
                Object value = facts.get(OlapFactTable.key(members));
                if (value instanceof BigDecimal) {
                    value = plain(((BigDecimal) value).divide(unit, 10, BigDecimal.ROUND_HALF_UP));
                }
                ECell cell = sheet.getECell(r, c);
                cell.setValue(value);
                // The key is kept on the cell under "memberskey" so later code can find the cell's
                // fact without rebuilding its members.
                cell.setUserObject("memberskey", OlapFactTable.key(members));
                // Only cells with data are counted, though every cell is still sent so that empty
                // ones are cleared.
                if (value != null) {
                    count++;
                }
                changed.add(getPacageCellMap(cell));
            }
            // The row counts as refreshed once all its columns are written, even when none had
            // data.
            refreshedRows.add(r);
        }
        if (spreadContainer != null && !changed.isEmpty()) {
            spreadContainer.updateCellValue(changed);
        }
        return count;
    }

    /** The number as the report shows it: without trailing zeros, a whole number at scale 0 (100, not 1E+2). */
    private static BigDecimal plain(BigDecimal value) {
        // 2500.0 strips to 2.5E+3, whose negative scale is reset to 0 to give 2500; 1.50 becomes
        // 1.5 and keeps its scale.
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /** The members a value cell stands for: page members, then its row's and its column's. */
    protected Map<String, String> membersOf(int row, int col) {
        // Insertion order is kept; a column member replaces a row member of the same dimension,
        // and a row member replaces a page member.
        Map<String, String> members = new LinkedHashMap<>();
        for (Map.Entry<String, PageViewDimMember> e : ebSpreadManager.getPageViewDims().entrySet()) {
            // A page dimension without a chosen member adds nothing, so the cell's key lacks that
            // dimension.
            if (e.getValue() != null) {
                members.put(e.getKey(), e.getValue().getNumber());
            }
        }
        for (CellDimMember m : ebSpreadManager.getRowpartitionDimMemsByRow(row).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        for (CellDimMember m : ebSpreadManager.getColpartitionDimMemsByCol(col).values()) {
            members.put(m.getDimNumber(), m.getDimMemberNumber());
        }
        return members;
    }

    /** What is sent to the spread for a cell: row, column and value. */
    protected Map<String, Object> getPacageCellMap(ECell cell) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The cell's own row and column, so for the first sheet they are already positions on the
        // report.
        map.put("r", cell.getRow());
        map.put("c", cell.getCol());
        map.put("v", cell.getValue());
        return map;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ISpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public void setViewArea(ViewArea viewArea) {
        this.viewArea = viewArea;
    }

    public void setRefreshedRows(Set<Integer> refreshedRows) {
        // A given set is kept as it is, not copied, so rows added by refreshCellData also appear
        // in the caller's set.
        this.refreshedRows = refreshedRows == null ? new LinkedHashSet<>() : refreshedRows;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }

    public void setRptEntityId(Long rptEntityId) {
        this.rptEntityId = rptEntityId;
    }

    public Long getRptEntityId() {
        return rptEntityId;
    }

    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }

    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }

    public void setBizRules(Set<Long> bizRules) {
        // A null set becomes an empty one, so the field is never null.
        this.bizRules = bizRules == null ? new LinkedHashSet<>() : bizRules;
    }

    public void setExport(boolean export) {
        this.export = export;
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        this.needCalcRule = needCalcRule;
    }

    public void setIsRuleExecution(boolean isRuleExecution) {
        this.isRuleExecution = isRuleExecution;
    }

    public void setFilterMemberNumberList(List<Map<String, Set<String>>> filterMemberNumberList) {
        // A null list becomes an empty one, which lets every fact pass inFilter.
        this.filterMemberNumberList = filterMemberNumberList == null ? new ArrayList<>() : filterMemberNumberList;
    }

    @SuppressWarnings("rawtypes")
    public void setRelationGraphPointMemberMap(Map relationGraphPointMemberMap) {
        this.relationGraphPointMemberMap = relationGraphPointMemberMap;
    }

    public boolean isFindRelationGraphPointCell() {
        return findRelationGraphPointCell;
    }

    public AreasStyle getRelationGraphAreasStyle() {
        return relationGraphAreasStyle;
    }

    /** The visible rectangle of the spread: first and last row and column. */
    public static class ViewArea {

        /**
         * Sheet positions of the visible rows and columns; refreshCellData uses only the rows,
         * both ends inclusive.
         */
        private int startrow;
        private int endrow;
        private int startcol;
        private int endcol;

        public ViewArea() {
        }

        public ViewArea(Integer startrow, Integer endrow, Integer startcol, Integer endcol) {
            // A null bound becomes 0.
            this.startrow = startrow == null ? 0 : startrow;
            this.endrow = endrow == null ? 0 : endrow;
            this.startcol = startcol == null ? 0 : startcol;
            this.endcol = endcol == null ? 0 : endcol;
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public int getEndcol() {
            return endcol;
        }
    }
}
