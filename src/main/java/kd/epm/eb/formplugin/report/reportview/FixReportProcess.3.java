package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    //记录刷新和插行的行列，在viewAreaToRefresh时有区分刷新
    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;

    private boolean isFirstRefreshData = false ;

    /**
     * 根据模板筛选  获取要隐藏的行
     */
    protected Set<Integer> hiddenByTemplateFilter(List<FloatRows> floatRows ,OlapQuerySync.ViewArea viewArea ){
        List<Map<String,Set<String>>> templateFilter = new ArrayList<>(16);
        MemberPropCache memberPropCache = getModelPropCache(getModelId());
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(getFilterWithFilterAndCentralized() ,
                memberPropCache , modelCacheHelper,
                templateFilter, bizModel ,getCurrentEntityNumber(),  getSpreadManager());

        // No hiding when the feature is off, there is no view, or the resolved filter holds only
        // the single "templateFilter" entry with nothing else.
        if (closeHiddenTotalEmptyRow() || viewArea == null || templateFilter == null || CollectionUtils.isEmpty(templateFilter) ||
                ( templateFilter.size() == 1 && templateFilter.get(0).size() == 1 && templateFilter.get(0).containsKey("templateFilter"))){
            return null;
        }

        // Page cache holds hidden rows computed earlier that lay outside the view at that time.
        // They are handed out as later views scroll over them.
        String needHiddenRow = getPageCache().get("hiddenByTemplateFilter");

        // Without new float results, the cached rows inside the current view are returned, and the
        // rest are written back for later views.
        if (CollectionUtils.isEmpty(floatRows) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(needHiddenRow)){
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("hiddenByTemplateFilter" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        Set<Integer> rowIndex = new HashSet<>(16);
        Set<String> floatNumber = floatRows != null ? floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet()) : new HashSet<>(2);
        Set<String> floatSeq = floatRows != null ? floatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet()) : new HashSet<>(2);
        int colSize = 0;
        int insertCount = 0;
        // With "row" overlap, colSize and insertCount are reset for each area. Otherwise both
        // accumulate across areas in template order, so reordering getAreaRanges changes every
        // computed row.
        boolean colOverLap = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            if (!colOverLap) colSize += areaRange.getColdims().size();
            else {
                colSize = areaRange.getColdims().size();
                insertCount = 0;
            }
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) continue;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(floatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                    if (b){
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            // Row index is the area's absolute y plus the offset inside the float
                            // block, minus colSize, plus rows already inserted above. Example:
                            // y=10, row_offset=2, colSize=3, insertCount=4 with a two-row block
                            // gives rows 13 and 14.
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;
            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    // Float results are keyed by area start plus "#" plus the block's index in
                    // getFloatInfos. This must match the "number#seq" form built above.
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        //浮动过行
                        for (FloatRows floatRow : floatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                                    if (b){
                                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                    }
                                } else {
                                    // Insertion is needed only when the floated row count exceeds
                                    // the template span (end-start). When it does not, insertCount
                                    // is unchanged and later areas are not shifted.
                                    boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        //从下往上浮动 ，模板的第一行到底需要插几行
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        //从上往下
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                                    }
                                }
                            }
                        }
                    } else {
                        boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                        if (b){
                            for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                            }
                        }
                    }
                }
            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                    if (b){
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)){
            // Only rows inside the current view are returned. The remainder is cached, and the
            // cache entry is rewritten only when some rows remain outside.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("hiddenByTemplateFilter" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    /**
     * 判断是否需要隐藏合计行
     */
    private Set<Integer> hiddenEmptyTotalFloatRow(List<FloatRows> floatRows, OlapQuerySync.ViewArea viewArea) {
        if (closeHiddenTotalEmptyRow() || viewArea == null) return null;

        if (CollectionUtils.isEmpty(floatRows)){
            // Same paging as the template-filter case, but kept under its own page cache key
            // "needHiddenRow".
            String needHiddenRow = getPageCache().get("needHiddenRow");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(needHiddenRow)) return null;
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("needHiddenRow" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        // Total-row hiding runs only for a single area or for areas overlapping on columns.
        boolean colOverLap =  getTemplateModel().getAreaRanges().size() == 1 ||
                "col"
                        .equals(
                                FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges())
                        );

        if (!colOverLap) return null;

        // Stays an empty map when there is no spread manager, so member lookups get a null view.
        Map<String, Long> dimensionViews = Collections.emptyMap();
        if (getSpreadManager() != null){
            dimensionViews = getSpreadManager().getDimemsionViews();
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());

        // The report counts as a total report if any page dimension member is missing or is not a
        // leaf. Otherwise hiding applies only when every float block in every area has range type
        // 1.
        boolean isTotalReport = false;
        for (Map.Entry<String, PageViewDimMember> stringStringEntry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = stringStringEntry.getKey();
            String memNumber = (stringStringEntry.getValue() != null)? stringStringEntry.getValue().getNumber() : null;
            Member member = modelCacheHelper.getMember(dimNumber, dimensionViews.get(dimNumber), memNumber);
            boolean notLeaf = member == null || !member.isLeaf();
            if (notLeaf) {
                isTotalReport = true;
                break;
            }
        }

        if (!isTotalReport){
            boolean isAllTotalRow = true;
            for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
                if (!isAllTotalRow){
                    break;
                }
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    if ( 1 != floatInfo.getRangeType()){
                        isAllTotalRow = false;
                        break;
                    }
                }
            }
            if (!isAllTotalRow)return null;
        }


        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);
        Set<String> floatNumber = floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Set<String> floatSeq = floatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet());
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) continue;
            // An area with a single float block never contributes rows here. Only areas with two
            // or more blocks can have empty total rows hidden.
            boolean onlyOneFloatInfos =  areaRange.getFloatInfos().size() < 2 ;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(floatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos)
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                    }
                }
                continue;
            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        //浮动过行
                        for (FloatRows floatRow : floatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                        if (!onlyOneFloatInfos)
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                    }
                                } else {
                                    boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                                    if (!needInsertRow){
                                        // When fewer rows floated than the template block holds,
                                        // the unused trailing rows are hidden. Example:
                                        // end-start=3 and 2 floated rows hides offsets 2 and 3.
                                        for (int j = floatRow.getFloatRows().size(); j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++){
                                            if (!onlyOneFloatInfos)
                                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                        continue;

                                    }

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        //从下往上浮动 ，模板的第一行到底需要插几行
                                        if (!onlyOneFloatInfos)
                                            rowIndex.add(absolutePosPoint.y + floatRow.getFloatRows().size() + floatInfo.getRow_offset() + insertCount - colSize);
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        //从上往下
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                                    }
                                }
                            }
                        }
                    } else {
                        //没有节点
                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                            if (!onlyOneFloatInfos)
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos)
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // Style control is skipped while the page cache flag "spreadLockContextIsStop" is the
        // string "true".
        if ("true".equals(getPageCache().get("spreadLockContextIsStop")))return;

        FixSpreadStyleControlContext fixSpreadStyleControlContext = this.getFixSpreadStyleControlContext();

        MemPermStyleController permController = new MemPermStyleController(viewArea, getRefreshedRows());
        permController.controlFix(fixSpreadStyleControlContext);
        this.getspreadContainer().setCellStyle(fixSpreadStyleControlContext.getAreasStyles());
    }


    /**
     * 自动浮动
     *
     * @param viewArea   视图矩形区域
     * @param floatRows 浮动行
     */
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        // Nothing to float without a view, a manager, or any float setting on the manager.
        if (viewArea == null || this.getSpreadManager() == null || !this.getSpreadManager().isHasFloat()) return;
        boolean refreshAllAreas = "row"
                .equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView() , this.getSpreadManager() , this.getspreadContainer() , this.getTemplateModel());
        // A single area always uses "col". Only multi-area templates ask the helper for the
        // overlap kind.
        String areaOverLap = "col";
        if(getTemplateModel().getAreaRanges().size() > 1){
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setFirstRefreshData(isFirstRefreshData);
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        // The view's row span (endrow - startrow) bounds how many rows the helper floats.
        autoFloatHelper.autoFloatByMember(floatRows , viewArea.getEndrow() - viewArea.getStartrow() , refreshAllAreas);
        //获取刷新和插行的行列
        this.insertedRowCols = autoFloatHelper.getInsertedRowCols();
        this.updatedRowCols = autoFloatHelper.getUpdatedRowCols();
        // On the first data refresh the refreshed-row bookkeeping and manager caching are skipped.
        if ( !isFirstRefreshData ){
            refreshRows = this.getRefreshedRows();
            //修改展开/缩回的视图，如果重刷子项，则删掉刷新过的行，后面直接更新
            if(this.updatedRowCols != null && this.updatedRowCols.size() >0){
                log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + this.updatedRowCols);
                // Rows rewritten by the float refresh are removed here so the later area refresh
                // does not write them again.
                boolean rowRemoved = refreshRows.removeIf(e -> this.updatedRowCols.contains(e));
                if(rowRemoved){
                    log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                }
            }

            //插行是叠加的，当前是同一个视图，插行范围只增不减，如果上次新增过插行，并且上次插行在viewArea范围内，这次刷新就不需要了，上次已经刷过
            if(this.insertedRowCols != null){
                // With an empty set the start defaults to 0, so any view ending past row 0 drops
                // every non-null row at or above 0.
                Integer insertRowStart = this.insertedRowCols.stream().min(Integer::compareTo).orElse(0);
                // Inserted rows only grow within the same view. Rows from the first inserted row
                // onward were already refreshed when they were inserted, so they are pruned from
                // refreshRows.
                if(viewArea.getEndrow() > insertRowStart){
                    log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                    boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                    if(rowRemoved){
                        log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                    }
                }
            }


            //修改浮动成员 缓存已刷新的行
            cacheSpreadManager();
        }
    }

    /**
     * 初始化报表的manager对象
     */
    protected void initSpreadManager() {
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        // The model must be loaded into the manager before formulas and hyperlinks are set. The
        // manager is published only after all three steps.
        ebSpreadManager.initModelObj(templateModel);
        initFormulaMap(templateModel, ebSpreadManager);
        initOutAreaHyperLink(templateModel , ebSpreadManager);
        //设置manager
        this.setEbSpreadManager(ebSpreadManager);
    }

    public void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        ebSpreadManager.setFormulaMap(TemplateFormulaSettingHelper.getMultiLangFormulaMap(templateModel));
    }

    private void initOutAreaHyperLink(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
        // Only the outer map is copied: the manager gets its own key set, while the inner maps are
        // shared with the template model.
        outAreaHyperLink.putAll(templateModel.getOutAreaHyperLink());
        ebSpreadManager.setOutAreaHyperLink(outAreaHyperLink);
    }

    /**
     * 重新创建构建config报表
     */
    protected void rebuildSpreadReportView() {
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        this.setEbSpreadManager(ebSpreadManager);
    }



    /**
     * 获取序列化信息并重建报表
     */
    @Override
    protected void invokeSpreadJson() {
        boolean resolveSpread = true;
        String serial = null;
        // A stored serial in eb_exportinfo for this template takes precedence. If there is no
        // record or the serial is empty, the serial is read by getSpreadSerialFromDb.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
                new QFilter[]{new QFilter("template", "=", getTemplateId())});
        if (dynamicObject != null) {
            serial = dynamicObject.getString("spreadserial");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)) {
                resolveSpread = false;
            }
        }

        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }

        this.getspreadContainer().rebuildSpread(serial);
        this.getspreadContainer().closeToolbar();
        // The flag is true only when the serial came from the fallback source, which tells the
        // row/column deletion step which serial was used.
        invokeDeleteRowCol(resolveSpread);
    }

}
