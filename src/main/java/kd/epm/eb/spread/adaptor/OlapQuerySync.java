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
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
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

    private final ITemplateModel templateModel;
    private final IEbSpreadManager ebSpreadManager;
    private final ISpreadContainer spreadContainer;
    private ViewArea viewArea;
    private IModelCacheHelper modelCacheHelper;
    private Set<Integer> refreshedRows = new LinkedHashSet<>();
    private Long processId;
    private String processType;
    private Long rptEntityId;
    private String currentOrgNumber;
    private String currentOrgLongNumber;
    private Set<Long> bizRules = new LinkedHashSet<>();
    private boolean export;
    private boolean needCalcRule;
    private boolean isRuleExecution;
    private List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private Map relationGraphPointMemberMap = new LinkedHashMap<>();
    private boolean findRelationGraphPointCell;
    private AreasStyle relationGraphAreasStyle;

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
        setRefreshedRows(refreshedRows);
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
        Long modelId = templateModel == null ? null : templateModel.getModelId();
        for (Map.Entry<String, Object> e : OlapFactTable.query(modelId, ebSpreadManager.getDatasetid(),
                new LinkedHashMap<>(ebSpreadManager.getAlldimensionWithMembers())).entrySet()) {
            Map<String, String> members = new TreeMap<>(OlapFactTable.members(e.getKey()));
            datas.put(new MembersKey(members.values().toArray()), e.getValue());
            if (counter != null) {
                counter.addOne();
            }
        }
        return datas;
    }

    /** Writes the data (by members key, dimensions sorted by number) into the value cells of the sheet and sends them. */
    public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter) {
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null || ebSpreadManager.getEbook().getSheet(0) == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<Map<String, Object>> changed = new ArrayList<>();
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, String> members = new TreeMap<>(membersOf(r, c));
                Object value = datas.get(new MembersKey(members.values().toArray()));
                ECell cell = sheet.getECell(r, c);
                cell.setValue(value);
                changed.add(getPacageCellMap(cell));
            }
        }
        if (spreadContainer != null && !changed.isEmpty() && !export) {
            spreadContainer.updateCellValue(changed);
        }
    }

    /** The multiplier of a data unit: ten to the unit's power ("0" is yuan, "4" ten thousand); 1 when blank or unknown. */
    public static BigDecimal getDataUnit(String dataUnit) {
        if (dataUnit == null || dataUnit.trim().isEmpty()) {
            return BigDecimal.ONE;
        }
        try {
            int index = Integer.parseInt(dataUnit.trim());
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
        Map<String, Set<String>> scope = new LinkedHashMap<>(ebSpreadManager.getAlldimensionWithMembers());
        Map<String, Object> facts = OlapFactTable.query(modelId, datasetId, scope);
        BigDecimal unit = templateModel == null || templateModel.getTemplateBaseInfo() == null
            ? BigDecimal.ONE : getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
        List<Map<String, Object>> changed = new ArrayList<>();
        int count = 0;
        int rowStart = viewArea == null ? sheet.getValueAreaRowStart() : Math.max(sheet.getValueAreaRowStart(), viewArea.getStartrow());
        int rowEnd = viewArea == null ? sheet.getRealMaxRows() - 1 : Math.min(sheet.getRealMaxRows() - 1, viewArea.getEndrow());
        for (int r = rowStart; r <= rowEnd; r++) {
            if (onlyRefreshedRows && refreshedRows.contains(r)) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, String> members = membersOf(r, c);
                Object value = facts.get(OlapFactTable.key(members));
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).divide(unit, 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                }
                ECell cell = sheet.getECell(r, c);
                cell.setValue(value);
                cell.setUserObject("memberskey", OlapFactTable.key(members));
                if (value != null) {
                    count++;
                }
                changed.add(getPacageCellMap(cell));
            }
            refreshedRows.add(r);
        }
        if (spreadContainer != null && !changed.isEmpty() && !export) {
            spreadContainer.updateCellValue(changed);
        }
        return count;
    }

    /** The members a value cell stands for: page members, then its row's and its column's. */
    protected Map<String, String> membersOf(int row, int col) {
        Map<String, String> members = new LinkedHashMap<>();
        for (Map.Entry<String, PageViewDimMember> e : ebSpreadManager.getPageViewDims().entrySet()) {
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

        private int startrow;
        private int endrow;
        private int startcol;
        private int endcol;

        public ViewArea() {
        }

        public ViewArea(Integer startrow, Integer endrow, Integer startcol, Integer endcol) {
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
