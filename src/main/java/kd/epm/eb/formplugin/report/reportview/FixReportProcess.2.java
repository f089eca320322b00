package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport, IRptMutexSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);
    private Map<String, Long> defaultDimMember;

    /**
     * True while the first load runs; it stops spread-manager caching and enables the no-match
     * tip.
     */
    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        isFirstRefreshData = true;
        super.firstRefreshData();

        setReportAttachmentContent();
        removeRefreshRows();

        // Rows and columns hidden by the previous load are shown again before this load works out
        // its own hidden sets.
        removeHiddenCache();

        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
                getModelCacheHelper());

        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        olapQuerySync.setNeedCalcRule(isNeedCalcRule());

        Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
        // If the entity member is not found, the org numbers on the query are left unset.
        if(orgMember != null){
            olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
            olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
            setCurrentEntityLongNumber(orgMember.getLongNumber())
        ;
        }

        //维度筛选
        List<Map<String, List<MemberCondition>>> filterMemberList = getFilterWithFilterAndCentralized();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        if(CollectionUtils.isNotEmpty(filterMemberList)){
            Long modelId = getModelId();
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
            Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
            ReportDimFilterUtils.resolveFilterMember(filterMemberList,memberPropCache,modelCacheHelper,filterMemberNumberList,bizModel, getCurrentEntityNumber(), getSpreadManager());
        }
        if(CollectionUtils.isNotEmpty(filterMemberNumberList)){
            Map<String, Set<String>> templateFilter = filterMemberNumberList.stream().filter(x -> x.containsKey("templateFilter")).findFirst().orElse(null);
            // A map holding only the templateFilter key is dropped, so it reaches neither the
            // query nor the row filter.
            if(templateFilter != null && templateFilter.size() == 1){
                filterMemberNumberList.remove(templateFilter);
            }
        }
        if(CollectionUtils.isNotEmpty(filterMemberNumberList)){
            olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
        }


        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        // Float rows are removed in place, so the trimmed lists are what get sorted, sized and
        // refreshed below.
        if(CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)){
            for (FloatRows floatRow : floatRows) {
                Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream().filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                if(!CollectionUtils.isEmpty(floatRow.getFloatRows()) && multiAreaManagerFind.isPresent()){
                    MultiAreaManager multiAreaManager1 = multiAreaManagerFind.get();

                    List<String> rowpartitionDims = multiAreaManager1.getRowpartitionDims();
                    // Areas without row-partition dims are never filtered.
                    if(CollectionUtils.isEmpty(rowpartitionDims)){
                        continue;
                    }
                    List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                    for (Map<String, Set<String>> filter : filterMemberNumberList) {
                        //需要过滤的维度
                        Set<String> keys = new HashSet<>(filter.keySet());
                        // Empty filter maps are ignored so they cannot match every area.
                        if (keys.size()==0){
                            continue;
                        }
                        // A filter applies only if all of its keys are row-partition dims of the
                        // area. With partition dims [A, B], a filter on {A, B} applies, but one on
                        // {A, C} is skipped.
                        keys.retainAll(rowpartitionDims);
                        if(keys.size()==filter.size()){
                            needFilterCollection.add(filter);
                        }
                    }
                    if(CollectionUtils.isEmpty(needFilterCollection))
                        continue;
                    List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
                    Iterator<FloatRows.FloatRow> iterator = floatRows1.iterator();
                    while(iterator.hasNext()){
                        FloatRows.FloatRow next = iterator.next();//浮动行 每一行都是一个集合 与要查询的多组过滤维度
                        Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                        for (Map<String, Set<String>> filterMap : needFilterCollection) {
                            //是否过滤掉此行
                            Boolean oneFilterNeedRemove = Boolean.FALSE;
                            // Only float dimensions that are row-partition dims are checked; the
                            // member at index i of the row's column items belongs to the float dim
                            // at the same index.
                            for (int i = 0; i < floatRow.getFloatDims().size(); i++) {
                                String dimnumber = floatRow.getFloatDims().get(i);
                                if(rowpartitionDims.contains(dimnumber)){
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = next.getColItems().get(i);
                                    if(filterMembers != null){//过滤条件存在此维度
                                        // A filter that names this dimension with no members
                                        // rejects every row.
                                        if(filterMembers.size() == 0){//如果过滤条件维度存在且过滤成员为空则过滤掉整个行
                                            oneFilterNeedRemove = Boolean.TRUE;
                                        }else{
                                            // The first member outside the filter's set rejects
                                            // the row for this filter, so the rest of the
                                            // dimensions are skipped.
                                            if(!filterMembers.contains(member)){//且如果不包含此成员则过滤此行
                                                oneFilterNeedRemove = Boolean.TRUE;
                                                break;
                                            }
                                        }
                                    }

                                }

                            }
                            needRemove.add(oneFilterNeedRemove);
                        }

                        // A row is dropped only when every applicable filter rejects it; one
                        // accepting filter keeps it. With two filters where the first rejects and
                        // the second accepts, needRemove is {TRUE, FALSE} and the row stays.
                        if(!needRemove.contains(Boolean.FALSE)){//只要有一个是不删除&才不删除
                            iterator.remove();

                        }
                    }
                }
            }
        }
        // The default row window is 1000 when the parameter can't be read or cast, or when it is
        // null or zero.
        Integer count = null;
        try {
            count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,
                    "defaultloadrow");
        } catch (Exception e) {
            log.error("load params error:", e);
            count = 1000;
        }
        if (count == null || count == 0) {
            count = 1000;
        }
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        // Without template info, virtual mode stays on.
        boolean virtualModeSwitch = templateBaseInfo != null ? templateBaseInfo.getVirtualModeSwitch() : true;
        if (floatRows != null && floatRows.size() > 0) {
            sortFloatRows(floatRows);
            FixReportTotalTitleService.setRowSeqAndRowForamt(floatRows,getSpreadManager(), getTemplateModel());
            if (!virtualModeSwitch) {
                // Estimated cell count is float rows times value-area columns. A negative result
                // means the int sum wrapped around, and it is treated like exceeding the limit.
                int i = calculateTemplateSize(floatRows);
                if (i > 500000 || i < 0) {
                    String string = ResManager.loadKDString("报表单元格数量超过上限，建议开启对应模板的虚模式开关。", "FixReportProcess_43",
                            "epm-eb-formplugin", new Object[0]);
                    // The Excel client refuses an oversized non-virtual report; other clients only
                    // get a tip and keep loading.
                    if (isExcelClient()) {

                        throw new KDBizException(string);
                    }
                    getView().showTipNotification(string);
                }

                // Without virtual mode, the whole report loads in one window, so the row bound is
                // raised to the cell limit.
                count = 500000;
            }
            log.info("count:{} virtualModeSwitch:{}", count, virtualModeSwitch);
            setVirtualMode(virtualModeSwitch);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            cacheLastViewArea(viewArea);
            refreshCellData(viewArea, floatRows);
            // From here on, refreshCellData may cache the spread manager.
            isFirstRefreshData = false;
        } else {
            if (!virtualModeSwitch) {
                count = 500000;
            }
            setVirtualMode(virtualModeSwitch);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            refreshCellData(viewArea, floatRows);

            // With no float rows, the cached float members are dropped so later refreshes can't
            // reuse them.
            getPageCache().removeBigObject("areaFloatMembers");
        }
    }

    /**
     * Sums rows times value columns over areas that have float rows and a matching area manager.
     * For example, 20000 rows times 30 columns gives 600000, which is above the 500000 limit.
     * Returns 0 when there is no spread manager.
     */
    private int calculateTemplateSize(List<FloatRows> floatRows) {
        int count = 0;
        if (getSpreadManager() == null) {
            return count;
        }
        for (FloatRows floatRow : floatRows) {
            if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {

                continue;
            }
            MultiAreaManager multiAreaManager = getSpreadManager().getMultiAreaManager().stream()
                    .filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst().orElse(null);
            if (multiAreaManager != null) {
                CellArea valueArea = multiAreaManager.getValueArea();
                if (valueArea != null) {
                    count = count + (floatRow.getFloatRows().size() * valueArea.getCc());
                }
            }
        }
        return count;
    }

    /**
     * Makes every row and column hidden by an earlier refresh visible again, then clears those
     * cache keys so the next refresh starts clean. The keys must be read before they are removed.
     */
    private void removeHiddenCache() {
        // 恢复上一次汇总隐藏
        String totalRowHidden = getPageCache().get("totalRowHidden");

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(totalRowHidden)) {
            Set<Integer> parse = (Set) JSONUtils.parse(totalRowHidden, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String templateFilter = getPageCache().get("templateFilter");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateFilter)) {
            Set<Integer> parse = (Set) JSONUtils.parse(templateFilter, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo,
                    Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                List<Integer> row = map.get("row");
                getspreadContainer().setRowsVisible(row, true);
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                List<Integer> col = map.get("col");
                getspreadContainer().setColumnsVisible(col, true);
            }
        }

        getPageCache().remove("totalRowHidden");
        getPageCache().remove("needHiddenRow");
        getPageCache().remove("hiddenByTemplateFilter");
        getPageCache().remove("templateFilter");
        getPageCache().remove("hiddenRowAndColInfo");

    }

    /**
     * The default dimension members are handed over through the page cache once. The key is
     * removed after reading, and an empty value leaves the field unchanged.
     */
    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)){
           Map<String,Long> deSerializedBytes = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
           this.defaultDimMember = deSerializedBytes;
           getPageCache().remove("defaultDimMember");
        }
    }

    /**
     * Refreshes without float rows.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
        refreshCellData(viewArea, null);
    }

    /**
     * Returns null when no record matches, the stored info is empty, or loading or deserialising
     * fails; failures are only logged at info level.
     */
    public List<FloatRows> getFloatMemberInfo() {
        try {
            Long taskProId = getCurrentReportId();
            String pageMembersKey = getPageMembersKey();
            QFilter filter = new QFilter("reportid", "=", taskProId);
            filter.and(new QFilter("memberkey", "like", pageMembersKey));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
                    "floatmemberinfo", filter.toArray());
            if (dynamicObject == null) {
                return null;
            }

            Object floatmemberinfo = dynamicObject.get("floatmemberinfo");
            if (floatmemberinfo == null) {
                return null;
            }
            List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils
                    .deSerializeFromBase64(floatmemberinfo.toString());
            return floatRows;
        } catch (Exception e) {
            log.info("load float info error", e);
            return null;
        }
    }

    /**
     * Hidden rows are worked out from the float rows for this view area. Summary-row hides build
     * up across refreshes in the page cache, while the template-filter hides replace the previous
     * ones.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea,
            List<FloatRows> floatRows) {
        try {
            if (viewArea == null //
                    || getTemplateModel() == null //
                    || getTemplateModel().getAreaRanges() == null //
                    || getTemplateModel().getAreaRanges().isEmpty()) {
                // Nothing is refreshed without a view area or template areas. The finally block
                // still resets the calc-rule flag.
                return;
            }
            Set<Integer> needHiddenRow = hiddenEmptyTotalFloatRow(floatRows, viewArea);
            Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(floatRows, viewArea);
            refreshFloatMembers(viewArea, floatRows);
            // 行隐藏情况，在查询汇总词句的时候在隐藏一次。
            if (CollectionUtils.isNotEmpty(needHiddenRow)) {
                CommonServiceHelper.handleLog(log, "totalRowHidden",
                        JSONUtils.toString(needHiddenRow));
                String totalRowHidden = getPageCache().get("totalRowHidden");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(totalRowHidden)) {
                    getPageCache().put("totalRowHidden", JSONUtils.toString(needHiddenRow));
                }else{
                    Set<Integer> history = (Set) JSONUtils.parse(totalRowHidden, Set.class);
                    if (CollectionUtils.isNotEmpty(history)) {
                        // New hidden summary rows are merged with earlier ones, so
                        // removeHiddenCache can restore all of them later.
                        history.addAll(needHiddenRow);
                        getPageCache().put("totalRowHidden", JSONUtils.toString(history));
                    }
                }

                getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenRow), false);
            }

            if(CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)){
                CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter",
                        JSONUtils.toString(needHiddenByTemplateFilter));
                getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter), false);
                getPageCache().put("templateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            }

            ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);
            if (reportMemberModel != null) {
                List<Map<String, Set<CellDimMember>>> allDimMems = reportMemberModel.getMemberList();
                boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null
                        && getRelationGraphPointMemberMap().size() > 0;
                if (allDimMems != null && allDimMems.size() > 0) {
                    OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(),
                            getspreadContainer(), viewArea, getRefreshedRows(), allDimMems,
                            reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap(),
                            getModelCacheHelper());

                    olapQuerySync.setRptEntityId(getCurrentReportId());
                    olapQuerySync.setProcessId(getTaskProcessId());
                    olapQuerySync.setProcessType(getProcessType());

                    // 设置规则；
                    Set<Long> bizRuleSet = getBizRules();
                    if (bizRuleSet != null && bizRuleSet.size() > 0) {
                        olapQuerySync.setBizRules(bizRuleSet);
                    }
                    olapQuerySync.setIsRuleExecution(isRuleExecution());

                    // 设置是否需要计算规则
                    olapQuerySync.setNeedCalcRule(isNeedCalcRule());
                    if (isFormRelationGraph) {
                        olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
                    }
                    refreshOlapData(olapQuerySync, allDimMems);
                    // The relation-graph location tips are only raised for the window that starts
                    // at row 0.
                    if (isFormRelationGraph && viewArea.getStartrow() == 0) {
                        String frs = (String) getView().getFormShowParameter()
                                .getCustomParam("reportfloatrows" + getProcessId());
                        if (StringUtils.isEmpty(frs) && !olapQuerySync.isFindRelationGraphPointCell()) {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
                        } else {
                            if (olapQuerySync.getRelationGraphAreasStyle() != null)
                                cacheRemarkCol("remarkColRel",
                                        Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                        }
                    }
                    // The first load skips caching the spread manager.
                    if (!isFirstRefreshData) {
                        //首次加载不缓存
                        cacheSpreadManager();
                    }
                    memPermStyleControl(viewArea);
                } else {
                    // The no-match tip appears only on the first load of the top window.
                    if (isFormRelationGraph && viewArea.getStartrow() == 0 && isFirstRefreshData) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin",
                                new Object[0]));
                    }
                }
            }

            cacheRefreshRows(viewArea);
            hideOrShowMenu();
        } finally {
            // Turning calc rules off lasts for one refresh only; the flag always goes back to
            // true, even on early return or exception.
            setNeedCalcRule(true);
        }
    }
}
