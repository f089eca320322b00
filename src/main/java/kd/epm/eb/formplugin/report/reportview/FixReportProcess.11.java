package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin
        implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport,
        IRptMutexSupport
         {
    private Log log = LogFactory.getLog(FixReportProcess.class);



    protected ITemplateModel templateModel = null;
    private String version;

    public Map<String, Map<String, Set<String>>> getAllDimMemNumWithArea(boolean needAllFloatMember) {

        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null) {
            return Collections.emptyMap();
        }
        FixSpreadManager fixSpreadManager = (FixSpreadManager) spreadManager;
        List<MultiAreaManager> areaManagerList = fixSpreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(areaManagerList)) {
            return Collections.emptyMap();
        }
        Map<String, PageViewDimMember> pageViewDims = fixSpreadManager.getPageViewDims();
        // Each page-view dimension maps to a one-element set holding its member number; on a
        // duplicate key the later entry wins.
        Map<String, Set<String>> pageViewMems = pageViewDims.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue().getNumber()), (o1, o2) -> o2));
        // areaIndex, <dim, mems>
        Map<String, Map<String, Set<String>>> resultMap = new LinkedHashMap<>(16);
        for (MultiAreaManager areaManager : areaManagerList) {
            String areaIndex = areaManager.getAreaIndex();
            Map<String, Set<String>> areaMap = resultMap.computeIfAbsent(areaIndex, k -> new LinkedHashMap<>(20));
            areaMap.putAll(pageViewMems);
            areaManager.getAreaPageViewDims().forEach((dimNumber, dimMember) -> {
                // Runs after putAll, so an area's own page-view member replaces the report-level
                // one for the same dimension.
                Set<String> set = areaMap.put(dimNumber, Sets.newHashSet(dimMember.getNumber()));
            });
            // row
            Map<String, Integer> rowDimPosMap = areaManager.getRowDimPosMap();
            areaManager.getRowpartitionDimMems().forEach(rowDimMems -> {
                for (Map.Entry<String, Integer> dimPos : rowDimPosMap.entrySet()) {
                    // Row members are looked up by header position, not by dimension number. Null,
                    // property and blank-number members add nothing.
                    CellDimMember dimMember = rowDimMems.get(dimPos.getValue());
                    if (dimMember == null || dimMember.isProperty()
                        || kd.bos.dataentity.utils.StringUtils.isBlank(dimMember.getDimMemberNumber())) {
                        continue;
                    }
                    String dimNumber = dimPos.getKey();
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.add(dimMember.getDimMemberNumber());
                }
            });
            // col
            Map<String, Integer> colDimPosMap = areaManager.getColDimPosMap();
            areaManager.getColpartitionDimMems().forEach(colDimMems -> {
                for (Map.Entry<String, Integer> dimPos : colDimPosMap.entrySet()) {
                    CellDimMember dimMember = colDimMems.get(dimPos.getValue());
                    if (dimMember == null || dimMember.isProperty()
                        || kd.bos.dataentity.utils.StringUtils.isBlank(dimMember.getDimMemberNumber())) {
                        continue;
                    }
                    String dimNumber = dimPos.getKey();
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.add(dimMember.getDimMemberNumber());
                }
            });
        }
        // Float members are resolved only on request. Without this flag the result holds only
        // page-view, row and column members.
        if (needAllFloatMember) {
        // amend floatInfos
        Long modelId = getModelId();
        Long dataset = this.templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(getSpreadManager().getProcessType(),
            modelId, IDUtils.toLong(getSpreadManager().getProcessId()),
            this.templateModel.getTemplateBaseInfo().getVarBase());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (IMultiAreaSetting areaRange : this.templateModel.getAreaRanges()) {
            Map<String, Set<String>> floatDimMemMap = new HashMap<>(16);
            if (areaRange.getFloatInfos() != null && areaRange.getFloatInfos().size() > 0) {
                // Counts float infos within one area range. Every entry of the first float info is
                // parsed with 0, the second with 1, and so on.
                int floatSeq = 0;
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition()
                        .getRowColDimensionEntries()) {
                        // floatDimMemMap update
                        fixSpreadManager
                            .parseFloatMember(dataset, varValues, areaRange, floatInfo, rowColDimensionEntry,
                                memberPropCache, floatDimMemMap, floatSeq);
                    }
                    floatSeq++;
                }
            }
            // areaIndex, <dim, mems>
                String areaIndex = areaRange.getAreaRangeStart();
                Map<String, Set<String>> areaMap = resultMap
                    .computeIfAbsent(areaIndex, k -> new LinkedHashMap<>(20));
                floatDimMemMap.forEach((dimNumber, value) -> {
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.addAll(value);
                });
            }
        }
        return resultMap;
    }

    /**
     * Returns an empty map when there is no spread manager, when the cell is outside every area,
     * or when the cell lies before the data start row or column. Point.y is the row and point.x
     * the column.
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        AreaInfo areaInfo = null;
        Map<String, String> dimNums = new HashMap<>(16);
        if (getSpreadManager() == null) {
            return dimNums;
        }
        if ((areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x)) == null) { //点的是非重叠区
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        //数据区偏移值
        kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        //是非数据区
        if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
            return dimNums;
        }
        CellDimMember cellDimMember = null;
        // Column and row offsets are relative to the area's start, not the sheet origin.
        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
            if (colPartMembs != null) {
                cellDimMember = colPartMembs.get(dimNum);
                if (cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                } else {
                    // A partition dimension with no member for this cell is kept with a null
                    // value.
                    dimNums.put(dimNum, null);
                }
            }
        }
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if (rowPartMembs != null) {
                cellDimMember = rowPartMembs.get(dimNum);
                if (cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                } else {
                    dimNums.put(dimNum, null);
                }
            }
        }
        // Page-view members are written after row and column members, so they override them. Area
        // page-view members come last and override the report-level ones.
        for (Map.Entry<String, PageViewDimMember> pvMemb : getSpreadManager().getPageViewDims().entrySet()) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }
        for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }
        return dimNums;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {

        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
        if (areaInfo == null) {
            return;
        }
        log.info("argsValue:{}", args.getValue());
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        //区分 成员 与 枚举值
        if (args.getR() < multiAreaManager.getValueAreaStart().getData_row_start() || args.getC() < multiAreaManager.getValueAreaStart().getData_col_start()) {
            memberF7LookupData(args, areaInfo);
        } else {
            enumValueLookupData(args, areaInfo);
        }
    }


    private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {


        if (args == null || areaInfo == null) {
            return;
        }

        ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        //列表或预览态下 ： 可能为null
        if (cell == null || cell.getUserObject("scope") == null) {
            return;
        }

        // Defaults to 10 when no end count is given. A request of 50 or more becomes -1, which
        // also switches the display text to name plus number. For example, an end count of 20
        // gives 20, and 60 gives -1.
        int size = args.getCountEnd() > 0 ? args.getCountEnd() : 10;
        if (size >= 50) {
            size = -1;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
        //浮动序号
        Integer floatSeq = (Integer) cell.getUserObject("floatSeq", 0);
        Integer rangeType = (Integer) cell.getUserObject("rangeType", 0);
        // 当点击的是普通维度参数，根据平行关系过滤
        String dimNumber = dimensionEntry.getDimension().getNumber();
        Set<String> relationMems = new HashSet<>(16);
        Boolean inDimRelation = checkDimNeedRelationFilter(dimNumber);
        // Relation members are collected only for dimensions that need relation filtering;
        // otherwise an empty set is passed.
        if (inDimRelation) {
            relationMems = getRowDimRelationMemNum(dimNumber);
        }

        Long modelId = getModelId();

        Map<String, Map<String, String>> varValus = null;
        // Variable values are resolved only when a task process id exists; otherwise null is
        // passed to the search.
        if (IDUtils.isNotNull(getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), modelId, getTaskProcessId(),
                    getTemplateModel().getTemplateBaseInfo().getVarBase());
        }

        // 成员过滤
        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
        Set<String> filterMember = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager(),
                    getCurrentEntityNumber());
        }

        // The search text is trimmed here, so args.getValue() must not be null.
        List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry, args.getValue().trim(),
                size, inDimRelation, relationMems, varValus, getCurrentEntityNumber(), getCurrentEntityLongNumber(), rangeType, filterMember, floatSeq
        );
        List<Object> arrs = new ArrayList<>(members.size());
        int i = 0;
        for (Member member : members) {

            // The row index advances only for members that are kept, so indexes stay contiguous
            // from 0.
            if (member.isDisable()) {
                continue;
            }

            // Each lookup row is [index, member number, display text]. The enum filter below reads
            // element 2 as the display text.
            List<Object> arr = new ArrayList<>(16);
            arr.add(i++);
            //隐藏
            arr.add(member.getNumber());
            if (size == -1) {
                //全显
                arr.add(member.getName() + " " + member.getNumber());
            } else {
                arr.add(member.getName());
            }
            arrs.add(arr);
        }

        getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
    }

    private void enumValueLookupData(LookUpDataArgs args, AreaInfo areaInfo) {
        if (args == null || areaInfo == null || areaInfo.getMultiAreaManager() == null) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        String metricDimMember = null;
        List<CellDimMember> cellDimMembers = null;
        // 页面维
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims()
                .get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            Set<String> mems = ebSpreadManager.getAlldimensionWithMembers()
                    .get(SysDimensionEnum.Metric.getNumber());
            if (mems != null && mems.size() > 0) {
                // Takes the first element of the report-wide metric member set, not the page-view
                // member's own number.
                metricDimMember = mems.iterator().next();
            }
        } else {
            // 片维
            PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims()
                    .get(SysDimensionEnum.Metric.getNumber());
            if (apvd != null && apvd.getNumber() != null) {
                metricDimMember = apvd.getNumber();
            } else {
                // 行维
                if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                    // Position is relative to the data start row. Out-of-range positions leave the
                    // lookup without data.
                    int dimMemPos = args.getR() - multiAreaManager.getValueAreaStart().getData_row_start();
                    if (dimMemPos < 0 || dimMemPos >= multiAreaManager.getRowpartitionDimMems().size()) {
                        return;
                    }
                    cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
                    // 列维
                } else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                    int dimMemPos = args.getC() - multiAreaManager.getValueAreaStart().getData_col_start();
                    if (dimMemPos < 0 || dimMemPos >= multiAreaManager.getColpartitionDimMems().size()) {
                        return;
                    }
                    cellDimMembers = multiAreaManager.getColpartitionDimMems().get(dimMemPos);
                }
                if (cellDimMembers != null) {
                    for (CellDimMember cellDimMember : cellDimMembers) {
                        // Only the first metric member in the row or column is used.
                        if (cellDimMember != null && cellDimMember.isMetric() && cellDimMember.getDimMemberNumber() != null) {
                            metricDimMember = cellDimMember.getDimMemberNumber();
                            break;
                        }
                    }
                }
            }
        }
        if (metricDimMember != null) {
            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricDimMember);
            if (member != null) {
                List<Object> arrs = getMetricEnumValue(member.getId());
                if (CollectionUtils.isEmpty(arrs)) {
                    return;
                }
                // Blank or whitespace-only input keeps the full enum list. Otherwise rows are
                // matched case-insensitively on element 2, which must be a String.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(args.getValue())
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(args.getValue().trim())) {
                    List<Object> enumname = arrs.stream()
                            .filter(x -> ((String) ((List) x).get(2))
                                    .toLowerCase().contains(args.getValue().trim().toLowerCase()))
                            .collect(Collectors.toList());
                    arrs = enumname;
                }
                getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
            }
            // Runs even when no member was found and then receives null. It is not reached when
            // the enum list is empty, because of the earlier return.
            afterEnumSpreadF7LookUpData(member);
        }
    }

    private void initVersion() {
        // A global id is stored in the page cache so that getReportVersion can read it back when
        // the field is not yet set.
        version = String.valueOf(DBServiceHelper.genGlobalLongId());
        getPageCache().put("reportVersion", version);
    }

    public String getReportVersion() {
        if (version != null) {
            return version;
        }
        // May return null if initVersion has not run for this page.
        version = getPageCache().get("reportVersion");
        return version;
    }

    @Override
    public boolean isModified() {
        // Relation-graph views, and their child views, always report as unmodified.
        if (getSpreadManager() == null || getSpreadManager().getMultiAreaManager() == null || isGraphRelation()) {
            return false;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // One changed area is enough to mark the whole report as modified.
            if (multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setModified(boolean modified) {
        if (getSpreadManager() == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
        }
    }


    /**
     * 是关联表单
     */
    private boolean isGraphRelation() {
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        // An empty string for a missing parent lets the equality check simply fail.
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    private String getDimByAreaInfo(AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        return dimnumber;
    }

    private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
        // 0: the area floats on rows
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        String dimnumber = "";
        if (floatonrow) {
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
        } else {
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
        }
        return dimnumber;
    }

    private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
        List<Member> insertMembers = new ArrayList<Member>(rows.size());
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo
                        .getMultiAreaManager().getAreaIndex());

        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            // The primary key is converted through its string form, so it must parse as a long. A
            // non-numeric key throws NumberFormatException.
            Long id = Long.valueOf(row.getPrimaryKeyValue() + "");
            Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
            if (member != null) {
                insertMembers.add(member);
            } else {
                log.error("Cannot find member: id=" + row.getPrimaryKeyValue() + ", viewId=" + viewId + ", dimnumber=" + dimnumber);
            }
        }
        return insertMembers;
    }

}
