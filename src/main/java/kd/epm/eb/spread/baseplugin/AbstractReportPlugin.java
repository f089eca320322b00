package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Triple;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.cache.impl.MembersKey;
import java.math.BigDecimal;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Base of the plug-ins of report and template forms: the template model and the spread manager of
 * the form, the report process it edits, the current entity, and the state the report keeps
 * (modified flag, page cache entries, cell tags).
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin {

    private static final String CACHE_TEMPLATE_MODEL = "templateModel";
    private static final String CACHE_VERSION_MARK = "versionMark";
    private static final String CACHE_VERSION_CONSTRAST = "versionConstrastResult";
    private static final String CACHE_REMARK_COL = "remarkCol";

    private ITemplateModel templateModel;
    protected IEbSpreadManager ebSpreadManager;
    private Long templateId;
    private Long processId;
    private Long taskProcessId;
    private String processType;
    private boolean modified;
    private String currentEntityNumber;
    private String currentEntityLongNumber;
    private String currentEntityViewId;
    private Map<String, String> dimMapping = new LinkedHashMap<>();
    private Map<String, Long> defaultDimMember = new LinkedHashMap<>();
    private Map<String, QFilter> extraQfilter = new LinkedHashMap<>();
    private Map<String, String> cellMember = new LinkedHashMap<>();
    private Map<String, Set<String>> dimRelationMap = new LinkedHashMap<>();
    private List<Long> dimRelation = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private Map relationGraphPointMemberMap = new LinkedHashMap<>();
    private Map<Long, String> taskAttachementTags = new LinkedHashMap<>();
    private Map<String, String> cellTags = new LinkedHashMap<>();
    private boolean splRuleShow;
    private boolean splRuleEnable;
    protected IFormPlugin parentPlugin;

    public ITemplateModel getTemplateModel() {
        if (templateModel == null && getView() != null) {
            String json = getPageCache().get(CACHE_TEMPLATE_MODEL);
            if (json != null) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(json);
            }
        }
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /** Keeps the template model in the page cache. */
    public void cacheTemplateModel() {
        if (templateModel != null && getView() != null) {
            getPageCache().put(CACHE_TEMPLATE_MODEL, TemplateModelJSONUtil.toJSONString(templateModel));
        }
    }

    public IEbSpreadManager getSpreadManager() {
        return ebSpreadManager;
    }

    public void setSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    /** Keeps the spread manager for the next request (it stays with this plug-in). */
    public void cacheSpreadManager() {
        cacheTemplateModel();
    }

    public Long getTemplateId() {
        if (templateId == null && getTemplateModel() != null) {
            return getTemplateModel().getTemplateIdLong();
        }
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        ITemplateModel model = getTemplateModel();
        return model == null ? null : model.getModelId();
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        this.currentEntityNumber = currentEntityNumber;
    }

    public String getCurrentEntityLongNumber() {
        return currentEntityLongNumber;
    }

    public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
        this.currentEntityLongNumber = currentEntityLongNumber;
    }

    public String getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(String currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public Map<String, String> getDimMapping() {
        return dimMapping;
    }

    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember == null ? new LinkedHashMap<>() : defaultDimMember;
    }

    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter == null ? new LinkedHashMap<>() : extraQfilter;
    }

    public Map<String, String> getCellMember() {
        return cellMember;
    }

    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember == null ? new LinkedHashMap<>() : cellMember;
    }

    @SuppressWarnings("rawtypes")
    public Map getRelationGraphPointMemberMap() {
        return relationGraphPointMemberMap;
    }

    @SuppressWarnings("rawtypes")
    public void setRelationGraphPointMemberMap(Map relationGraphPointMemberMap) {
        this.relationGraphPointMemberMap = relationGraphPointMemberMap;
    }

    public Map<String, Set<String>> getDimRelationMap() {
        return dimRelationMap;
    }

    public List<Long> getDimRelation() {
        return dimRelation;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    public void setParentPlugin(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    /** The key of the page: the page dimensions' members, "dim:member" joined by "|" in dimension order. */
    public String getPageMembersKey() {
        if (getSpreadManager() == null || getSpreadManager().getPageViewDims() == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, PageViewDimMember> e : new TreeMap<>(getSpreadManager().getPageViewDims()).entrySet()) {
            if (key.length() > 0) {
                key.append('|');
            }
            key.append(e.getKey()).append(':').append(e.getValue() == null ? "" : e.getValue().getNumber());
        }
        return key.toString();
    }

    /** The members of each cell of the positions (A1 names): page members, then the cell's row and column members. */
    public List<Map<String, String>> getAllDimMemNumByRange(List<String> positions) {
        List<Map<String, String>> result = new ArrayList<>();
        if (positions == null) {
            return result;
        }
        for (String pos : positions) {
            int[] rect = CellArea.parse(pos);
            if (rect != null) {
                result.add(getMemberMapByCell(rect[0], rect[1]));
            }
        }
        return result;
    }

    /** The dimension views of the dimensions of each position: all views, views of the row and of the column members. */
    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List<String> positions) {
        Map<String, Long> views = getSpreadManager() == null || getSpreadManager().getDimemsionViews() == null
            ? new LinkedHashMap<>() : new LinkedHashMap<>(getSpreadManager().getDimemsionViews());
        Map<String, Map<String, Long>> rowViews = new LinkedHashMap<>();
        Map<String, Map<String, Long>> colViews = new LinkedHashMap<>();
        if (positions != null && getSpreadManager() != null) {
            for (String pos : positions) {
                int[] rect = CellArea.parse(pos);
                if (rect == null) {
                    continue;
                }
                rowViews.put(pos, viewsOf(getSpreadManager().getRowpartitionDimMemsByRow(rect[0]), views));
                colViews.put(pos, viewsOf(getSpreadManager().getColpartitionDimMemsByCol(rect[1]), views));
            }
        }
        return Triple.of(views, rowViews, colViews);
    }

    /** The dimension views of the dimensions of the cells. */
    public Map<String, Long> getDimensionViewByPos(Collection<String> positions) {
        return getDimensionViewByRange(positions == null ? null : new ArrayList<>(positions)).getLeft();
    }

    private static Map<String, Long> viewsOf(Map<String, CellDimMember> members, Map<String, Long> views) {
        Map<String, Long> result = new LinkedHashMap<>();
        if (members != null) {
            for (String dim : members.keySet()) {
                result.put(dim, views.get(dim));
            }
        }
        return result;
    }

    /** The member of each dimension at a cell: page members, then the row's and the column's members. */
    protected Map<String, String> getMemberMapByCell(int row, int col) {
        Map<String, String> members = new LinkedHashMap<>();
        if (getSpreadManager() == null) {
            return members;
        }
        if (getSpreadManager().getPageViewDims() != null) {
            getSpreadManager().getPageViewDims().forEach((dim, m) -> members.put(dim, m == null ? null : m.getNumber()));
        }
        Map<String, CellDimMember> rowMembers = getSpreadManager().getRowpartitionDimMemsByRow(row);
        if (rowMembers != null) {
            rowMembers.forEach((dim, m) -> members.put(dim, m.getDimMemberNumber()));
        }
        Map<String, CellDimMember> colMembers = getSpreadManager().getColpartitionDimMemsByCol(col);
        if (colMembers != null) {
            colMembers.forEach((dim, m) -> members.put(dim, m.getDimMemberNumber()));
        }
        return members;
    }

    /** The members of the selected cell's row. */
    public Map<String, String> getRowMemberMapByCell() {
        return new LinkedHashMap<>(cellMember);
    }

    /** Whether a page dimension is filtered by dimension relations. */
    public boolean checkDimNeedRelationFilter(String dimNumber) {
        return dimRelationMap.containsKey(dimNumber);
    }

    /** The member numbers a dimension may take under the dimension relations. */
    public Set<String> getPageDimRelationMemNum(String dimNumber) {
        Set<String> numbers = dimRelationMap.get(dimNumber);
        return numbers == null ? new LinkedHashSet<>() : numbers;
    }

    /** Whether every dimension of the model's template has members (no dimension left out). */
    public static boolean checkDimensionisAll(ITemplateModel templateModel) {
        return templateModel != null && !templateModel.retrieveQuoteMembers().isEmpty();
    }

    /** Ends the batch of commands sent to the spread. */
    public void endSpreadProxy() {
        getspreadContainer().endProxy();
    }

    /** Saves the report's data; false when nothing was saved. */
    public boolean saveReportData() {
        boolean saved = beginSaveReportData();
        if (saved) {
            setModified(false);
        }
        return saved;
    }

    /** Does the save of the report's data; the report plug-ins override it. */
    public boolean beginSaveReportData() {
        return false;
    }

    /** Adds the plug-in's own lock controllers to the list; the base plug-in has none, report plug-ins add theirs. */
    public void resolveSpreadLockController(List<ISpreadLockControl> controls) {
    }

    /** Runs the lock controllers on the spread, until one stops the chain. */
    protected SpreadLockContext lockCells(List<ISpreadLockControl> controls) {
        SpreadLockContext context = new SpreadLockContext(getSpreadManager(), getTemplateModel());
        if (controls != null) {
            for (ISpreadLockControl control : controls) {
                control.control(context);
                if (context.isStopcommand()) {
                    break;
                }
            }
        }
        return context;
    }

    /** A new style context on this report's spread manager and template. */
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return new SpreadStyleControlContext(getSpreadManager(), getTemplateModel());
    }

    /** Remembers the id of a page opened from this form under a key. */
    public void cachePageId(IPageCache pageCache, String key, String pageId) {
        if (pageCache != null) {
            pageCache.put(key, pageId);
        }
    }

    /** Sets the remark tag of the cells of the members key; the count of cells changed. */
    public int refreCellTags(String membersKeyStr, String remark, Boolean isShow) {
        if (membersKeyStr == null) {
            return 0;
        }
        if (Boolean.FALSE.equals(isShow) || remark == null) {
            return cellTags.remove(membersKeyStr) == null ? 0 : 1;
        }
        cellTags.put(membersKeyStr, remark);
        return 1;
    }

    /** Clears the remark tags of the ranges; the count of tags cleared. */
    public int resetCellTags(List<Map<String, String>> rangeList) {
        int n = cellTags.size();
        cellTags.clear();
        return rangeList == null || rangeList.isEmpty() ? 0 : n;
    }

    public void setTaskAttachementTag(long attachmentId, String tag) {
        taskAttachementTags.put(attachmentId, tag);
    }

    /** Removes the remark column. */
    public void removeRemarkCol() {
        if (getView() != null) {
            getPageCache().remove(CACHE_REMARK_COL);
        }
    }

    /** Removes the remark column of a key; the view is refreshed when asked. */
    public void removeRemarkCol(String key, boolean refresh) {
        removeRemarkCol();
        if (refresh && key != null) {
            cellTags.remove(key);
        }
    }

    public void removeVersionMark() {
        if (getView() != null) {
            getPageCache().remove(CACHE_VERSION_MARK);
        }
    }

    public void clearVersionConstrastResult() {
        if (getView() != null) {
            getPageCache().remove(CACHE_VERSION_CONSTRAST);
        }
    }

    /** Shows and enables (or not) the buttons of the special rules. */
    public void changeSplRuleStatus(boolean show, boolean enable) {
        this.splRuleShow = show;
        this.splRuleEnable = enable;
    }

    public boolean isSplRuleShow() {
        return splRuleShow;
    }

    public boolean isSplRuleEnable() {
        return splRuleEnable;
    }

    /** Shows again the styles of the spread. */
    public void refreshSpreadStyle() {
        beforeResolveStyles();
        setCellStyles();
        afterResolveStyles();
    }

    /** The parameter of a form to open with the members of the selected cell. */
    public FormShowParameter getFormShowParameterWithDim(FormShowParameter parameter, String formId) {
        FormShowParameter p = parameter == null ? new FormShowParameter() : parameter;
        p.setFormId(formId);
        p.setCustomParam("cellMember", new LinkedHashMap<>(cellMember));
        return p;
    }

    /** Drops what this plug-in keeps. */
    public void destory() {
        templateModel = null;
        ebSpreadManager = null;
        cellTags.clear();
        taskAttachementTags.clear();
        if (getView() != null) {
            getPageCache().remove(CACHE_TEMPLATE_MODEL);
        }
    }

    private List<Map<String, List<MemberCondition>>> filterMemberMap = new ArrayList<>();
    private Map<String, List<MemberCondition>> sysCurVarMemberMap = new LinkedHashMap<>();

    /** The members the report is filtered by (one map of dimension to conditions per area). */
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return filterMemberMap;
    }

    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        this.filterMemberMap = filterMemberMap == null ? new ArrayList<>() : filterMemberMap;
    }

    /** Hides the rows the filter leaves out; report plug-ins with filters override it. */
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        setFilterMemberMap(filterMemberList);
    }

    /** The members the system variables of the current context stand for. */
    public Map<String, List<MemberCondition>> getSysCurVarMemberMap() {
        return sysCurVarMemberMap;
    }

    public void setSysCurVarMemberMap(Map<String, List<MemberCondition>> sysCurVarMemberMap) {
        this.sysCurVarMemberMap = sysCurVarMemberMap == null ? new LinkedHashMap<>() : sysCurVarMemberMap;
    }

    public Map<String, List<MemberCondition>> getSysCurVarMemberCache() {
        return sysCurVarMemberMap;
    }

    /** How members are shown (index of MemberDisplayTypeEnum), as chosen on the form; names (0) by default. */
    public int getMemberDisplayType() {
        String cached = getView() == null ? null : getPageCache().get("memberDisplayType");
        return cached == null || cached.isEmpty() ? 0 : Integer.parseInt(cached);
    }

    /** Shows the row and column headers as the display type asks; report plug-ins override it. */
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
    }

    /** Per metric: whether it follows the report's unit, and its own unit. */
    public Map<String, Pair<Boolean, BigDecimal>> getUnitSetting() {
        return OlapQuerySync.getUnitSettings(getTemplateModel());
    }

    /** The page cache key of the spread's current selection (read by child forms as well). */
    private static final String CACHE_SPREAD_SELECTOR = "spread_selector_cache_key";
    private SpreadSelector spreadSelector;

    /** The spread's current selection, from the page cache when not set on this instance; null when none. */
    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null && getView() != null) {
            String serial = getPageCache().get(CACHE_SPREAD_SELECTOR);
            if (serial != null && !serial.isEmpty()) {
                spreadSelector = ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    /** Sets the spread's current selection and keeps it in the page cache. */
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    /** Keeps the current selection in the page cache. */
    public void cacheSpreadSelector() {
        if (getView() == null) {
            return;
        }
        if (spreadSelector == null) {
            getPageCache().remove(CACHE_SPREAD_SELECTOR);
        } else {
            getPageCache().put(CACHE_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }

    /** Selects an area of the spread without the selection event. */
    public void setSelectionsWithoutNotify(CellArea area, boolean notify) {
        getspreadContainer().setSelections(area, notify);
    }

    /** The value cells whose members (ordered by dimIndex) are one of the keys. */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> keys) {
        Map<MembersKey, List<ECell>> result = new LinkedHashMap<>();
        IEbSpreadManager manager = getSpreadManager();
        if (manager == null || manager.getEbook() == null || manager.getEbook().getSheet(0) == null || keys == null) {
            return result;
        }
        ISheet sheet = manager.getEbook().getSheet(0);
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, String> members = getMemberMapByCell(r, c);
                Object[] values = new Object[dimIndex.size()];
                dimIndex.forEach((dim, i) -> {
                    if (i >= 0 && i < values.length) {
                        values[i] = members.get(dim);
                    }
                });
                MembersKey key = new MembersKey(values);
                if (keys.contains(key)) {
                    result.computeIfAbsent(key, k -> new ArrayList<>()).add(sheet.getECell(r, c));
                }
            }
        }
        return result;
    }

    /** Whether the cell of the members key has an attachment (remark) on this report. */
    public boolean getAttachementPk(Long modelId, Long processId, String membersKey, String type) {
        return membersKey != null && cellTags.containsKey(membersKey);
    }

    /** Shows (or hides) the remark of the cell of the members key. */
    public int showAttchement(String membersKey, String remark, String type) {
        return refreCellTags(membersKey, remark, Boolean.TRUE);
    }

    public int showAttchement(String membersKey, String remark, String type, Boolean isShow) {
        return refreCellTags(membersKey, remark, isShow);
    }

    /** Deletes the attachment (remark) of the cell of the members key; the number deleted. */
    public int doDeleteAttchement(String membersKey, String type) {
        return refreCellTags(membersKey, null, Boolean.FALSE);
    }

    public int batchDeleteAttchement(List<String> membersKeys, String type) {
        int n = 0;
        for (String key : membersKeys) {
            n += doDeleteAttchement(key, type);
        }
        return n;
    }

    /** Whether attachments may be deleted: not on a read-only report. */
    public Boolean canDelAttachement(Long attachmentId) {
        return !isReadOnlyReport();
    }

    /** 1 when attachments may be edited, 0 on a read-only report. */
    public int canEditAttachement(Long attachmentId) {
        return isReadOnlyReport() ? 0 : 1;
    }

    private boolean isReadOnlyReport() {
        ITemplateModel model = getTemplateModel();
        return model != null && model.getTemplateBaseInfo() != null && model.getTemplateBaseInfo().getRptReadOnly();
    }

    /** Colors the cells named by the map ("row,col" to color) after an examine check. */
    public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> results, Map<String, String> cellColors) {
        if (cellColors == null || cellColors.isEmpty()) {
            return;
        }
        List<AreasStyle> styles = new ArrayList<>();
        for (Map.Entry<String, String> e : cellColors.entrySet()) {
            String[] rc = e.getKey().split(",");
            if (rc.length == 2) {
                CellStyleInfo style = new CellStyleInfo();
                style.setBkc(e.getValue());
                List<CellArea> range = new ArrayList<>();
                range.add(new CellArea(Integer.parseInt(rc[0].trim()), Integer.parseInt(rc[1].trim()), 1, 1));
                styles.add(new AreasStyle(range, style));
            }
        }
        getspreadContainer().setCellStyle(styles);
    }

    /** Keeps the result of a version comparison for the form (cleared when asked). */
    public void updateCellColorByVersionConstrast(VersionConstrastCheckDto result, boolean clear) {
        if (getView() == null) {
            return;
        }
        if (clear || result == null) {
            getPageCache().remove(CACHE_VERSION_CONSTRAST);
        } else {
            getPageCache().put(CACHE_VERSION_CONSTRAST, com.alibaba.fastjson.JSON.toJSONString(result));
        }
    }
}
