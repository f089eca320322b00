package kd.epm.eb.spread.baseplugin;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import java.util.EventObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import java.util.TreeSet;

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
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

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
    private boolean preview;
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

    /** Keeps the spread manager for the next request: it stays with this plug-in, and the page cache holds it for the page ("spread_mananger_cache_key"). */
    public void cacheSpreadManager() {
        cacheTemplateModel();
        if (ebSpreadManager != null && getView() != null) {
            getPageCache().putBigObject("spread_mananger_cache_key", EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        }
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

    /** The views of the dimensions of the cell at a position ("A1"); none for an empty position. */
    public Map<String, Long> getDimensionViewByPos(String position) {
        return getDimensionViewByPos(position == null || position.isEmpty() ? new ArrayList<>() : Collections.singletonList(position));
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
    public Boolean checkDimNeedRelationFilter(String dimNumber) {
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

    /** The result of the version comparison kept for the form; null when none. */
    public VersionConstrastCheckDto getVersionConstrastResultFromCache() {
        String json = getView() == null ? null : getPageCache().get(CACHE_VERSION_CONSTRAST);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, VersionConstrastCheckDto.class);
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


    /** Shows the spread anew: its content (laid out from the template when it has none yet, as a designer's page), the cells' styles and locks, the menu. */
    public void refreshSpread() {
        if (getSpreadManager() == null) {
            initSpreadManager();
            rebuildSpreadReportView();
        }
        beforeSetSpreadJson();
        invokeSpreadJson();
        refreshSpreadStyle();
        resolveSpreadLock();
        hideOrShowMenu();
        afterRefreshSpread();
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

    /** Shows the members of the rows as the row's display type asks and those of the columns as the column's; here both as the row's. */
    public void buildSpreadRowColDimension(MemberDisplayTypeEnum rowDisplayType, MemberDisplayTypeEnum colDisplayType,
            Map<String, List<PropertyObj>> propertyMap) {
        buildSpreadRowColDimension(rowDisplayType.getIndex(), propertyMap);
    }

    /** Shows the members with their numbers (names and numbers) or without (names). */
    public void buildSpreadRowColDimension(boolean showNumber) {
        int displayType = (showNumber ? MemberDisplayTypeEnum.NAMEANDNUMBER : MemberDisplayTypeEnum.NAME).getIndex();
        cacheMemberDisplayType(displayType);
        buildSpreadRowColDimension(displayType, null);
    }

    /** Per metric: whether it follows the report's unit, and its own unit. */
    public Map<String, Pair<Boolean, BigDecimal>> getUnitSetting() {
        return OlapQuerySync.getUnitSettings(getTemplateModel());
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

    /** The attachment (remark) of the cell of the members key on this report; null when it has none. */
    public String getAttachementPk(Long modelId, Long processId, String membersKey, String type) {
        return membersKey == null ? null : cellTags.get(membersKey);
    }

    /** Shows (or hides) the remark of the cell of the members key. */
    public int showAttchement(String membersKey, String remark, String type) {
        return refreCellTags(membersKey, remark, Boolean.TRUE);
    }

    public int showAttchement(String membersKey, String remark, String type, Boolean isShow) {
        return refreCellTags(membersKey, remark, isShow);
    }

    /** Deletes the attachments of the type (eb_reportattachment) of the members key on this report, and its cell's tag; the number deleted. */
    public int doDeleteAttchement(String membersKey, String type) {
        refreCellTags(membersKey, null, Boolean.FALSE);
        return DeleteServiceHelper.delete("eb_reportattachment", new QFilter[]{new QFilter("modelid", "=", getModelId()),
                new QFilter("reportprocess", "=", getProcessId()), new QFilter("type", "=", type), new QFilter("memberskey", "=", membersKey)});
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

    // ---- the report processes' shared state and steps (fix and dynamic reports)

    private static final String CACHE_REFRESHED_ROWS = "refreshedRows";
    private static final String CACHE_LAST_VIEW_AREA = "lastViewArea";
    private static final String CACHE_VIRTUAL_MODE = "isVirtualMode";
    private static final String CACHE_VIRTUAL_MODE_ROWS = "virtualModeRows";
    private static final String CACHE_NEED_CALC_RULE = "needCalcRule";
    private static final String CACHE_HIDE_EMPTY_ROWS = "hideEmptyRows";
    private static final String DATA_DETAILS_ITEM = "dataDetailsItem";

    /** The rows whose data was loaded, while scrolling a report with many rows. */
    protected Set<Integer> refreshRows;
    /** The position of the cell a check is at ("A1:"), put before its message. */
    protected String indexName;
    /** Per metric: whether its cells take merged integration data. */
    protected Map<String, Boolean> mergerIntegrationMap = new LinkedHashMap<>();
    /** The numbers of the metrics with an aggregation property (loaded when first needed). */
    protected Set<String> hasAggMertic;
    /** The locks taken on the cells of an adjustment, released when it is done. */
    protected List<DLock> dLockList = new ArrayList<>();
    /** The members of cells, by cell key, as read once. */
    protected Map<String, Object> cacheDimenData = new LinkedHashMap<>();
    /** The names of the dimensions, by number. */
    protected Map<String, String> dimenCnName = new LinkedHashMap<>();
    /** The result of the spread's lock controllers. */
    protected SpreadLockContext spreadLockContext;
    /** Whether the spread manager is kept when the plug-in is dropped. */
    protected boolean isCacheSpreadManager;

    /**
     * Opens the report: the spread manager of the template is made (with the report's process) and laid out, the sheet is sent
     * to the spread (a fixed report drops its header rows and columns there), the manager is laid out anew as the template
     * lays it out (what a fixed report's titles are matched on), then its page view drawn (a page that chooses the page
     * members sets them on the laid-out manager), its styles, locks and workbook options set, and the first data is
     * loaded; each step is a hook the report processes fill in. The laid-out spread manager is kept for the next request.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getTemplateModel() == null) {
            return;
        }
        initSpreadManager();
        if (getSpreadManager() == null) {
            return;
        }
        getSpreadManager().setProcessId(getTaskProcessId());
        getSpreadManager().setProcessType(getProcessType());
        beforeSetSpreadJson();
        rebuildSpreadReportView();
        beforeResolveStyles();
        invokeSpreadJson();
        rebuildSpreadReportView();
        rebuildPageView();
        setWorkbookOptions();
        afterResolveStyles();
        firstRefreshData();
        afterRefreshSpread();
        cacheSpreadManager();
    }

    /** Makes the spread manager of the template; the report processes make their own. */
    protected void initSpreadManager() {
    }

    /** Draws the page view (the page dimensions' members) of the report; none by default. */
    protected void rebuildPageView() {
    }

    /** Lays the template out in the spread manager: its rows, columns and their members. */
    protected void rebuildSpreadReportView() {
        getSpreadManager().buildReportManager(getTemplateModel());
    }

    /** Sends the spread manager's sheet to the spread: an empty book of its size, then the cells that hold a value (the headers). */
    @Override
    protected void invokeSpreadJson() {
        IEbSpreadManager manager = getSpreadManager();
        if (manager == null || manager.getEbook() == null) {
            return;
        }
        getspreadContainer().rebuildSpread(manager.getEbook().getEmptyJson());
        List<Map<String, Object>> cells = new ArrayList<>();
        ISheet sheet = manager.getEbook().getSheet(0);
        if (sheet != null) {
            sheet.iteratorECells(cell -> {
                if (cell.getValue() != null) {
                    Map<String, Object> value = new LinkedHashMap<>(4);
                    value.put("r", cell.getRow());
                    value.put("c", cell.getCol());
                    value.put("v", cell.getValue());
                    cells.add(value);
                }
            });
        }
        if (!cells.isEmpty()) {
            getspreadContainer().updateCellValue(cells);
        }
    }

    /** Loads the report's data for the first time; the report processes override it. */
    protected void firstRefreshData() {
    }

    /** The rows loaded so far (a copy of those kept in the page cache); empty when none. */
    @SuppressWarnings("unchecked")
    public Set<Integer> getRefreshedRows() {
        Set<Integer> rows = new TreeSet<>();
        String json = getView() == null ? null : getPageCache().get(CACHE_REFRESHED_ROWS);
        if (json == null || json.isEmpty()) {
            return rows;
        }
        for (Object row : JSON.parseArray(json)) {
            rows.add(((Number) row).intValue());
        }
        return rows;
    }

    /** Keeps the rows as loaded. */
    public void cacheRefreshRows(Set<Integer> rows) {
        if (rows == null) {
            removeRefreshRows();
        } else {
            getPageCache().put(CACHE_REFRESHED_ROWS, JSON.toJSONString(new TreeSet<>(rows)));
        }
    }

    /** Adds the rows of the area to the rows loaded. */
    public void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        if (viewArea == null) {
            return;
        }
        Set<Integer> rows = getRefreshedRows();
        if (rows == null) {
            rows = new TreeSet<>();
        }
        for (int r = viewArea.getStartrow(); r <= viewArea.getEndrow(); r++) {
            rows.add(r);
        }
        cacheRefreshRows(rows);
    }

    /** Forgets the rows loaded: the next refresh loads them again. */
    public void removeRefreshRows() {
        if (getView() != null) {
            getPageCache().remove(CACHE_REFRESHED_ROWS);
        }
        refreshRows = null;
    }

    /** Whether every row of the area was loaded already. */
    protected boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        Set<Integer> rows = getRefreshedRows();
        if (viewArea == null || rows == null) {
            return false;
        }
        for (int r = viewArea.getStartrow(); r <= viewArea.getEndrow(); r++) {
            if (!rows.contains(r)) {
                return false;
            }
        }
        return true;
    }

    /** The part of the area whose rows were not loaded yet; null when all were. */
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea, boolean isUpScore) {
        if (viewArea == null) {
            return null;
        }
        Set<Integer> rows = getRefreshedRows();
        if (rows == null) {
            return viewArea;
        }
        int start = viewArea.getStartrow();
        int end = viewArea.getEndrow();
        while (start <= end && rows.contains(start)) {
            start++;
        }
        while (end >= start && rows.contains(end)) {
            end--;
        }
        return start > end ? null : new OlapQuerySync.ViewArea(start, end, viewArea.getStartcol(), viewArea.getEndcol());
    }

    /** Keeps the area the spread showed last (null forgets it). */
    public void cacheLastViewArea(OlapQuerySync.ViewArea viewArea) {
        if (viewArea == null) {
            getPageCache().remove(CACHE_LAST_VIEW_AREA);
        } else {
            getPageCache().put(CACHE_LAST_VIEW_AREA, viewArea.getStartrow() + "," + viewArea.getEndrow() + ","
                    + viewArea.getStartcol() + "," + viewArea.getEndcol());
        }
    }

    /** The area the spread showed last; null when none was kept. */
    public OlapQuerySync.ViewArea getLastViewArea() {
        String value = getPageCache().get(CACHE_LAST_VIEW_AREA);
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        return new OlapQuerySync.ViewArea(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]), Integer.valueOf(parts[3]));
    }

    /** Keeps how members are shown (index of MemberDisplayTypeEnum). */
    public void cacheMemberDisplayType(int memberDisplayType) {
        getPageCache().put("memberDisplayType", String.valueOf(memberDisplayType));
    }

    /** The display type that a display button stands for; names when the button is none of them. */
    protected int getMemberDisplayTypeFromBtnKey(String btnKey) {
        MemberDisplayTypeEnum type;
        switch (btnKey == null ? "" : btnKey) {
            case "show_dimnumber":
                type = MemberDisplayTypeEnum.NUMBER;
                break;
            case "show_dimnamenumber":
                type = MemberDisplayTypeEnum.NAMEANDNUMBER;
                break;
            case "show_dimnumbername":
                type = MemberDisplayTypeEnum.NUMBERANDNAME;
                break;
            case "btn_showsimname":
                type = MemberDisplayTypeEnum.SIMPLENAME;
                break;
            case "btn_showsimnamenum":
                type = MemberDisplayTypeEnum.SIMNAMENUMBER;
                break;
            case "btn_shownumsimname":
                type = MemberDisplayTypeEnum.NUMBERSIMNAME;
                break;
            case "btn_showlongnumber":
                type = MemberDisplayTypeEnum.LONGNUMBER;
                break;
            case "btn_showlongname":
                type = MemberDisplayTypeEnum.LONGNAME;
                break;
            case "btn_showlongnamenum":
                type = MemberDisplayTypeEnum.LONGNAMENUMBER;
                break;
            case "btn_showlongnumname":
                type = MemberDisplayTypeEnum.LONGNUMBERNAME;
                break;
            default:
                type = MemberDisplayTypeEnum.NAME;
        }
        return type.getIndex();
    }

    /** Shows the long name or long number in a header cell of a dimension that the model shows long. */
    protected void setCellValueByLongDisplayType(int memberDisplayType, ECell cell, List<String> longDisplayDimNums,
            String longName, String longNumber) {
        if (cell == null || !DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)) {
            return;
        }
        Object dimNumber = cell.getUserObject("dimnumber");
        if (longDisplayDimNums != null && dimNumber != null && longDisplayDimNums.contains(dimNumber.toString())) {
            cell.setValue(DisplayUtils.getLongNameNumberString(memberDisplayType, longName, longNumber, null));
        }
    }

    /** Turns the spread's virtual mode (rows loaded as they are scrolled to) on or off. */
    public void setVirtualMode(boolean virtualMode) {
        getPageCache().put(CACHE_VIRTUAL_MODE, virtualMode ? "1" : "0");
    }

    /** The same, loading the rows in pages of the count. */
    public void setVirtualMode(boolean virtualMode, int rowCount) {
        setVirtualMode(virtualMode);
        getPageCache().put(CACHE_VIRTUAL_MODE_ROWS, String.valueOf(rowCount));
    }

    /** Puts the virtual mode back as the template sets it (on when the template does not say). */
    public void resetVirtualMode() {
        ITemplateModel model = getTemplateModel();
        BgTemplate baseInfo = model == null ? null : model.getTemplateBaseInfo();
        setVirtualMode(baseInfo == null || baseInfo.getVirtualModeSwitch());
    }

    /** Whether the report's rules are calculated when its data is loaded (on unless turned off). */
    public boolean isNeedCalcRule() {
        return !"false".equals(getPageCache().get(CACHE_NEED_CALC_RULE));
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        getPageCache().put(CACHE_NEED_CALC_RULE, String.valueOf(needCalcRule));
    }

    /** Shows the empty rows again that were hidden. */
    public void resetHideEmptyRows() {
        getPageCache().remove(CACHE_HIDE_EMPTY_ROWS);
    }

    /** Whether hiding the empty total rows is switched off (the form's parameter "closeHiddenTotalEmptyRow"). */
    protected boolean closeHiddenTotalEmptyRow() {
        return getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("closeHiddenTotalEmptyRow"));
    }

    /** Whether the form is a preview of the template (so set by its plug-in, or the form's parameter "isPreview"). */
    public boolean getIsPreview() {
        return preview || getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isPreview"));
    }

    public void setIsPreview(boolean preview) {
        this.preview = preview;
    }

    /** Whether the report was opened by the Excel client (the form's parameter "isExcelClient"). */
    public boolean isExcelClient() {
        return getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isExcelClient"));
    }

    /** Whether the report is shown in a report query (the form eb_reportquery_new, or its parent). */
    public boolean isReportQueryProcess() {
        if (getView() == null) {
            return false;
        }
        IFormView parent = getView().getParentView();
        return REPORT_QUERY.equals(getView().getEntityId()) || parent != null && REPORT_QUERY.equals(parent.getEntityId());
    }

    private static final String REPORT_QUERY = "eb_reportquery_new";

    private Boolean mockCreateNewData;

    /**
     * Whether the form's data was made up by its parent instead of created: as the page that drives the report sets
     * it, else the form's parameter "mockCreateNewData".
     */
    protected boolean isMockCreateNewData() {
        if (mockCreateNewData != null) {
            return mockCreateNewData;
        }
        return getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("mockCreateNewData"));
    }

    public void setMockCreateNewData(boolean mockCreateNewData) {
        this.mockCreateNewData = mockCreateNewData;
    }

    /** Whether the report is opened to run rules (the form's parameter "isRuleExecution"). */
    public boolean isRuleExecution() {
        return getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isRuleExecution"));
    }

    /** The rules the form was opened with (its parameter "bizRules", a list of ids); null when none. */
    @SuppressWarnings("unchecked")
    public Set<Long> getBizRules() {
        Object rules = getView() == null ? null : getView().getFormShowParameter().getCustomParam("bizRules");
        if (!(rules instanceof Collection)) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : (Collection<Object>) rules) {
            ids.add(IDUtils.toLong(id));
        }
        return ids;
    }

    /** Whether the save logs the cells it saves in the page cache (the form's parameter "enableLogCache"). */
    protected boolean logCacheEnabled() {
        return getView() != null && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("enableLogCache"));
    }

    /** Marks the save in the OLAP trace with the template's number. */
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        if (templateBaseInfo != null) {
            OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        }
    }

    /** The data unit chosen on the report for its process (kept in the page cache), else null. */
    public String getSettingDataUnit() {
        return getPageCache().get("cacheDataUnit" + getProcessId());
    }

    /** The data unit the report shows: the one chosen, else the template's. */
    public String getDataUnit() {
        String unit = getSettingDataUnit();
        if (unit == null || unit.isEmpty()) {
            ITemplateModel model = getTemplateModel();
            unit = model == null || model.getTemplateBaseInfo() == null ? null : model.getTemplateBaseInfo().getDataunit();
        }
        return unit;
    }

    /** The value as stored: a number shown in the metric's unit (or the template's) times that unit. */
    protected Object getUnitValue(Object value, MetricDataTypeEnum dataType, String metricNumber) {
        if (value == null || dataType == null || dataType == MetricDataTypeEnum.ENUM || dataType == MetricDataTypeEnum.DATE
                || dataType == MetricDataTypeEnum.TEXT || value.toString().trim().isEmpty()) {
            return value;
        }
        BigDecimal number;
        try {
            number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().replace(",", ""));
        } catch (NumberFormatException e) {
            return value;
        }
        ITemplateModel model = getTemplateModel();
        BigDecimal unit = OlapQuerySync.getDataUnit(getDataUnit());
        Pair<Boolean, BigDecimal> setting = model == null ? null : OlapQuerySync.getUnitSettings(model).get(metricNumber);
        if (setting != null && Boolean.FALSE.equals(setting.p1) && setting.p2 != null) {
            unit = setting.p2;
        }
        return unit == null ? number : number.multiply(unit);
    }

    /** The enum values of a metric (eb_enumvalue: id the metric, entryid, enumnumber, enumname, in textfield1 order): [entryid, number, name]. */
    public List<Object> getMetricEnumValue(Long metricId) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname",
                new QFilter[]{new QFilter("id", "=", metricId)}, "textfield1")) {
            List<Object> item = new ArrayList<>(3);
            item.add(row.getLong("entryid"));
            item.add(row.getString("enumnumber"));
            item.add(row.getString("enumname"));
            values.add(item);
        }
        return values;
    }

    /** Whether the value is one of the names of the metric's enum values. */
    protected boolean checkEnumValueIsValid(String metricNumber, Object value) {
        if (value == null || value.toString().isEmpty()) {
            return true;
        }
        Member metric = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricNumber);
        if (metric == null) {
            return false;
        }
        for (Object item : getMetricEnumValue(metric.getId())) {
            if (value.toString().equals(((List<?>) item).get(2))) {
                return true;
            }
        }
        return false;
    }

    /** Called after the enum values of a metric were offered in a cell; nothing here. */
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
    }

    /** Whether the typed value of a number cell is a number; otherwise it is refused with a message. */
    protected boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if (value == null || value instanceof Number || value.toString().trim().isEmpty()) {
            return true;
        }
        try {
            new BigDecimal(value.toString().trim().replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            cellValueEvent.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请输入数值。", "AbstractReportPlugin_0", "epm-eb-formplugin"));
            return false;
        }
    }

    /** Whether the typed value of a date cell is a date; otherwise it is refused with a message. */
    protected boolean checkDataIsDate(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if (value == null || value.toString().trim().isEmpty() || isDate(value)) {
            return true;
        }
        cellValueEvent.setCancel(true);
        getView().showTipNotification(ResManager.loadKDString("请输入正确的日期，格式为yyyy-MM-dd。", "AbstractReportPlugin_1", "epm-eb-formplugin"));
        return false;
    }

    /** Throws when the value of a date cell is not a date. */
    protected void checkDataIsDate(Object value) {
        if (value != null && !value.toString().trim().isEmpty() && !isDate(value)) {
            throw new KDBizException(ResManager.loadResFormat("“%1”不是正确的日期，格式为yyyy-MM-dd。", "AbstractReportPlugin_2", "epm-eb-formplugin", value));
        }
    }

    private static boolean isDate(Object value) {
        if (value instanceof Date) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(value.toString().trim());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Whether the typed text fits a text cell (600 characters at most); otherwise it is refused with a message. */
    protected boolean checkTextIsValid(CellValueEvent cellValueEvent) {
        Object value = cellValueEvent.getNewValue();
        if (value != null && value.toString().length() > MAX_TEXT_LENGTH) {
            cellValueEvent.setCancel(true);
            getView().showTipNotification(ResManager.loadResFormat("文本长度不能超过%1。", "AbstractReportPlugin_3", "epm-eb-formplugin", MAX_TEXT_LENGTH));
            return false;
        }
        return true;
    }

    private static final int MAX_TEXT_LENGTH = 600;

    /** Whether every cell of the value area is locked (the lock controllers' result). */
    protected boolean wholePageIsLocked() {
        IEbSpreadManager manager = getSpreadManager();
        if (spreadLockContext == null || spreadLockContext.getLockCells() == null || manager == null
                || manager.getEbook() == null || manager.getEbook().getSheet(0) == null) {
            return false;
        }
        ISheet sheet = manager.getEbook().getSheet(0);
        int rows = sheet.getRealMaxRows() - sheet.getValueAreaRowStart();
        int cols = sheet.getRealMaxCols() - sheet.getValueAreaColStart();
        return rows > 0 && cols > 0 && spreadLockContext.getLockCells().size() >= rows * cols;
    }

    /** Keeps the style of the remark column under the key. */
    protected void cacheRemarkCol(String key, List<AreasStyle> styles) {
        getPageCache().put(key + getProcessId(), JSON.toJSONString(styles));
    }

    /** Sets again the style of the remark column kept under the key. */
    protected void setRemarkColStyle(String key) {
        String json = getPageCache().get(key);
        if (json != null && !json.isEmpty()) {
            getspreadContainer().setCellStyle(JSON.parseArray(json, AreasStyle.class));
        }
    }

    /** Shows a text in the report's status bar (the label "statusbar"): the three parts joined. */
    public void setStatusBarContent(String left, String middle, String right) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{left, middle, right}) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? "  " : "").append(part);
            }
        }
        Label label = getView().getControl("statusbar");
        if (label != null) {
            label.setText(text.toString());
        }
    }

    /** Sends a message to the sub pages of the view (the adjust record panel and the like). */
    public void sendMsg(IFormView view, CommandParam command) {
        new MainPage() {
        }.sendMsg(view, command);
    }

    /** Whether the quick analysis menu may be shown: not on a template preview. */
    protected boolean canQuickAnalyze() {
        return !getIsPreview();
    }

    /** Opens the right panel unless it is open: the panel's form shown in "rightpanel" of the view. */
    protected void checkPanelOpen(RightPanelEnum panel) {
        String key = "rightPanel_" + panel.name();
        if (getPageCache().get(key) == null) {
            getPageCache().put(key, "1");
            getView().setVisible(Boolean.TRUE, "rightpanel");
        }
    }

    /** Shows or hides the data details item of the spread's context menu. */
    protected void hideOrShowDataDetails(boolean show) {
        List<String> keys = new ArrayList<>();
        keys.add(DATA_DETAILS_ITEM);
        getspreadContainer().hideContextMenuItemsByKey(show ? new ArrayList<>() : keys, show ? keys : new ArrayList<>());
    }

    /** Hides the data details for a model that is not a budget model (BGMD); true when it did. */
    protected boolean hideOrShowMenuForNotBgm(Model model) {
        if (model != null && model.isModelByBGMD()) {
            return false;
        }
        hideOrShowDataDetails(false);
        return true;
    }

    /** The data details of the cell: opens them (the form eb_datadetails). */
    public void dataDetailsItem(Object param) {
    }

    /** Opens the data details page. */
    protected void visitDataDetailsPage(FormShowParameter showParameter) {
        showParameter.setFormId("eb_datadetails");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /** Opens the data update page. */
    protected void visitDataUpdatePage(FormShowParameter showParameter) {
        if (showParameter.getFormId() == null) {
            showParameter.setFormId("eb_dataupdate");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /** Opens the adjustment page (the adjust record, when only the records are looked at) from the view of the plug-in. */
    protected void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin formPlugin) {
        parameter.setFormId(isRecord ? "eb_adjustrecord" : "eb_approveadjust");
        parameter.setCustomParam("isRecord", isRecord);
        parameter.setCustomParam("model", getModelId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin instanceof AbstractFormPlugin
                ? ((AbstractFormPlugin) formPlugin).getView() : getView();
        view.showForm(parameter);
    }

    /** Keeps a lock taken on a cell of an adjustment. */
    protected void addLockKey(DLock lock) {
        dLockList.add(lock);
    }

    /** The approve bill the report is shown under; null when none. */
    public ApproveBillInfo getApproveBillInfo() {
        Long billId = getApproveBillIdByReportProcessId(getProcessId());
        return billId == null || billId == 0L ? null : ApproveBillHelper.queryBill(billId);
    }

    /** The approve bill of the report process (eb_reportprocess: approvebill); 0 when none. */
    protected Long getApproveBillIdByReportProcessId(Long reportProcessId) {
        if (reportProcessId == null || reportProcessId == 0L) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_reportprocess", "approvebill",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        return row == null ? 0L : row.getLong("approvebill");
    }

    /** The entities that take the offset of the entity's merged integration: its children whose number ends with "offsetentry". */
    protected Set<DynamicObject> getCurrentEntityOffsetChildren(String entityNumber) {
        Set<DynamicObject> children = new LinkedHashSet<>();
        if (entityNumber == null) {
            return children;
        }
        for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,name",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("parent.number", "=", entityNumber),
                        new QFilter("number", "like", "%offsetentry")})) {
            children.add(row);
        }
        return children;
    }

    /** The cache of the members' properties of the model. */
    protected MemberPropCache getModelPropCache(Long modelId) {
        return MemberPropCacheService.getOrCreate(modelId);
    }

    /** The members of a dimension that the dimension relations leave for the members of the other dimensions. */
    protected Set<String> getDimRelationMemNum(String dimNumber, Map<String, String> dimMemberMap) {
        Set<String> numbers = new LinkedHashSet<>(getPageDimRelationMemNum(dimNumber));
        if (dimMemberMap != null && numbers.isEmpty() && dimMemberMap.get(dimNumber) != null) {
            numbers.add(dimMemberMap.get(dimNumber));
        }
        return numbers;
    }

    /** The dimension number of a page F7 key: "ebf7_entity" gives "entity". */
    protected String getF7BaseKey(String key) {
        return key != null && key.startsWith("ebf7_") ? key.substring("ebf7_".length()) : key;
    }

    /**
     * Registers the page dimensions' F7 fields as controls of the form (so their events reach the plug-in). A page that
     * hands the process its template only later (the canvas report puts it in the page cache as it loads the report)
     * has none yet: nothing is registered, and no empty template is made that the process would keep.
     */
    protected void addF7IntoCustoms() {
        if (getView() == null || getPageCache().get("TemplateModel") == null && getView().getFormShowParameter().getCustomParam("TemplateModel") == null) {
            return;
        }
        ITemplateModel model = getTemplateModel();
        if (model == null) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (IPageDimensionEntry entry : model.getPagemembentry()) {
            keys.add("ebf7_" + entry.getDimension().getNumber().toLowerCase());
        }
        getView().addCustomControls(keys.toArray(new String[0]));
    }

    /** Sets the page's entity on the template: the current entity, when the template has it as a page dimension. */
    protected void setTemplatePageEntity(ITemplateModel templateModel) {
        if (templateModel == null || getCurrentEntityNumber() == null) {
            return;
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())) {
                Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), 0L, getCurrentEntityNumber());
                if (member != null) {
                    List<IDimensionMember> members = new ArrayList<>();
                    members.add(new DefaultDimMember(member.getId(), member.getName(), member.getNumber(), 0));
                    entry.setMembers(members);
                }
            }
        }
    }

    /** Keeps in the page cache what building the spread reads: the template's model and its spread type. */
    protected void setCacheVar(ITemplateModel templateModel, String spreadType) {
        if (templateModel != null) {
            getPageCache().put("modelId", String.valueOf(templateModel.getModelId()));
        }
        getPageCache().put("spreadType", spreadType);
    }

    /** Names the row and column dimensions' titles with the dimensions' names (and their properties' names). */
    protected void setTitleDimName(ITemplateModel templateModel, Map<String, List<PropertyObj>> propertyMap) {
        if (templateModel == null) {
            return;
        }
        for (String dim : templateModel.getRowcolDims()) {
            Dimension dimension = getModelCacheHelper().getDimension(dim);
            if (dimension != null) {
                dimenCnName.put(dim, dimension.getName());
            }
            if (propertyMap != null && propertyMap.get(dim) != null) {
                for (PropertyObj property : propertyMap.get(dim)) {
                    dimenCnName.put(dim + "." + property.getNumber(), property.getName());
                }
            }
        }
    }

    /** Adds the dimensions that are not in the list yet. */
    protected void addDims(List<String> dims, List<String> more) {
        if (more != null) {
            for (String dim : more) {
                if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            }
        }
    }

    /** Collects the members of a dimension of the rows (or columns); the dimension's index there, -1 when it is not one of them. */
    protected int collectRowOrColDims(Set<String> numbers, List<String> dims, List<List<CellDimMember>> dimMembers, String dimNumber) {
        int index = dims == null ? -1 : dims.indexOf(dimNumber);
        if (index < 0 || dimMembers == null) {
            return index;
        }
        for (List<CellDimMember> members : dimMembers) {
            if (members != null && index < members.size() && members.get(index) != null) {
                numbers.add(members.get(index).getDimMemberNumber());
            }
        }
        return index;
    }

    /** Whether the rows and columns allow data details: each has members, and none is the ChangeType dimension. */
    protected boolean checkRowAndCol(List<String> rowDims, List<List<CellDimMember>> rowMembers, List<String> colDims,
            List<List<CellDimMember>> colMembers) {
        if (rowDims == null || colDims == null || rowMembers == null || rowMembers.isEmpty() || colMembers == null || colMembers.isEmpty()) {
            return false;
        }
        String changeType = SysDimensionEnum.ChangeType.getNumber();
        return !rowDims.contains(changeType) && !colDims.contains(changeType);
    }

    /** Adds the leaf members below each member (the member itself when it is a leaf): id by the member's sequence. */
    protected void loadAllLeafMember(Map<Double, Long> leafMembers, List<Member> members) {
        for (Member member : members) {
            if (member == null) {
                continue;
            }
            if (member.isLeaf()) {
                leafMembers.put((double) leafMembers.size(), member.getId());
            } else {
                loadAllLeafMember(leafMembers, member.getChildren());
            }
        }
    }

    /** The index of each dimension with members in the report: the dimensions in the spread manager's order. */
    public Map<String, Integer> getDimIndex() {
        IEbSpreadManager manager = getSpreadManager();
        return manager == null ? new LinkedHashMap<>() : AttachmentHelper.getDimIndex(manager.getAlldimensionWithMembers());
    }

    /**
     * Fills the key with the cell's members, in the order of the dimensions' indexes: page members,
     * then the row's and the column's. The metric's data type, "" when the cell has no metric; null
     * when a dimension has no member at the cell (the key is then left unfilled).
     */
    protected String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimIndex, List<String> rowDims, List<String> colDims,
            List<CellDimMember> rowMembers, List<CellDimMember> colMembers, MultiAreaManager areaManager) {
        Map<String, String> members = new LinkedHashMap<>();
        IEbSpreadManager manager = getSpreadManager();
        if (manager != null && manager.getPageViewDims() != null) {
            manager.getPageViewDims().forEach((dim, member) -> members.put(dim, member == null ? null : member.getNumber()));
        }
        String metricType = "";
        for (int pass = 0; pass < 2; pass++) {
            List<String> dims = pass == 0 ? rowDims : colDims;
            List<CellDimMember> cellMembers = pass == 0 ? rowMembers : colMembers;
            for (int i = 0; dims != null && cellMembers != null && i < dims.size() && i < cellMembers.size(); i++) {
                CellDimMember member = cellMembers.get(i);
                members.put(dims.get(i), member == null ? null : member.getDimMemberNumber());
                if (member instanceof MetricCellDimMember) {
                    metricType = String.valueOf(((MetricCellDimMember) member).getDatatype());
                }
            }
        }
        String[] keys = new String[dimIndex.size()];
        for (Map.Entry<String, Integer> e : dimIndex.entrySet()) {
            String member = members.get(e.getKey());
            if (member == null || e.getValue() < 0 || e.getValue() >= keys.length) {
                return null;
            }
            keys[e.getValue()] = member;
        }
        membersKey.setKeys(keys);
        return metricType;
    }

    /** The cell at the row and column of the report's sheet; null when there is none. */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        IEbSpreadManager manager = getSpreadManager();
        return manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0).getECell(row, col);
    }

    /** The cells where a row and a column matched on the same key: each such row with each such column. */
    protected void findMatchCells(MultiAreaManager multiAreaManager, Map<String, Integer> dimIndex, Map<MembersKey, List<ECell>> resultMap,
            Map<MembersKey, List<Integer>> matchRowMap, Map<MembersKey, List<Integer>> matchColMap,
            Map<Integer, Map<String, String>> matchRowMemMap, Map<Integer, Map<String, String>> matchColMemMap) {
        for (Map.Entry<MembersKey, List<Integer>> rows : matchRowMap.entrySet()) {
            List<Integer> cols = matchColMap.get(rows.getKey());
            if (cols == null) {
                continue;
            }
            for (Integer row : rows.getValue()) {
                for (Integer col : cols) {
                    ECell cell = getECell(multiAreaManager, row, col);
                    if (cell != null) {
                        resultMap.computeIfAbsent(rows.getKey(), k -> new ArrayList<>()).add(cell);
                    }
                }
            }
        }
    }

    /** Marks the row header cells of the spread manager with their level, for the indent of the members. */
    protected void dealCellsIndent(IEbSpreadManager manager) {
        if (manager == null || manager.getEbook() == null || manager.getRowpartitionDimMems() == null) {
            return;
        }
        ISheet sheet = manager.getEbook().getSheet(0);
        List<List<CellDimMember>> rows = manager.getRowpartitionDimMems();
        List<String> dims = manager.getRowpartitionDims();
        for (int r = sheet.getValueAreaRowStart(); r < rows.size(); r++) {
            List<CellDimMember> members = rows.get(r);
            for (int c = 0; members != null && c < members.size() && c < dims.size(); c++) {
                Member member = getModelCacheHelper().getMember(dims.get(c), 0L, members.get(c).getDimMemberNumber());
                ECell cell = sheet.getECell(r, c);
                if (member != null && cell != null) {
                    cell.setUserObject("indent", member.getLevel());
                }
            }
        }
    }

    /** Adds a row of several members as a new float row; the report processes override it. */
    public void doQuickAddNew(Map<String, Object> cell) {
    }

    /** Shows the formula cells' values with members as the display type shows them; the report processes override it. */
    protected void replaceFormulaCellValue(int displayTypeIndex) {
    }

    /** Shows the values of the cells linked outside the areas; the report processes override it. */
    protected void replaceOutAreaLinkInfoCellValue() {
    }

    /** Takes back the members chosen in a float F7; whether any were taken. */
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> selectedIds, boolean isQuickAddNew) {
        return false;
    }

    /** The members a float F7 offers; the report processes override it. */
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        return new ArrayList<>();
    }

    /** Sets the options of the report's workbook: the spread's own toolbar is closed. */
    protected void setWorkbookOptions() {
        getSpreadContainer().setWorkbookOptions(new WorkbookOptions());
        getSpreadContainer().closeToolbar();
    }

    /**
     * Shows the compute process of the selected cell: the business rule panel (showbizrulepanel)
     * opens on the cell's members, or a tip when no business rule writes the cell.
     */
    public void viewComputeProcess(Object param) {
        SpreadSelector selector = getSpreadSelector();
        Map<String, String> cellMembers = selector == null ? new LinkedHashMap<>() : getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
        if (cellMembers.isEmpty() || ShowBizRuleUtils.getReportShowBizRuleBo(cellMembers, getModelId(), null) == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter showParameter = getFormShowParameterWithDim(null, "eb_reportshowbizrule");
        showParameter.setCustomParam("allDimNum", cellMembers);
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("templateId", getTemplateId());
        showParameter.setCustomParam("dimViewMap", JSON.toJSONString(getDimensionViewByPos(selector.getRangePosition())));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
        getView().showForm(showParameter);
        changeSplRuleStatus(true, true);
    }
}
