package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.CollectionUtils;

public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ISpreadRightClickSupport, ApproveBillEditSupport {


    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    /**
     * 工具栏
     */
    private static final String TOOLBARAP = "toolbarap";

    public DynamicReportProcess() {
        super();
    }

    /**
     * Keeps the plugin that created this one as the parent plugin.
     */
    public DynamicReportProcess(IFormPlugin parentPlugin) {
        super();
        this.parentPlugin = parentPlugin;
    }

    private ITemplateModel templateModel = null;

    // key:templateDimKey,value:MemberId
    private Map<String, Long> defaultDimMember;

    private Map<String, String> cellMember;

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    /**
     * 审批流上传时所带过来的维度值
     */
    private Map<String, List<Long>> approveBillDimMembers;

    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);



    /**
     * 穿透的key
     */
    private String drillthrough_key = null;

    private boolean needCheckPerm = true;
    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();

    /**
     * 设置是否需要验权
     */
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /**
     * 是否需要验权
     */
    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    /**
     * Always false for this form.
     */
    public boolean isImportData(){
        return false;
    }



    @Override
    public void initialize() {
        super.initialize();
        // The spread container is rebuilt on every initialize for the current view and spread key.
        spreadContainer = new SpreadContainer(this.getView(),getSpreadKey());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try{
            String key = evt.getItemKey();
            switch (key) {
                case "btn_save":
                {
                    // The order matters. Data is saved before the refresh rows are cleared and the
                    // visible area is refetched. Rule calculation is switched off only while
                    // refreshing and resetting virtual mode.
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    setNeedCalcRule(false);
                    refreshCellData(getLastViewArea());
                    resetVirtualMode();
                    setNeedCalcRule(true);
                    break;
                }
                case "btn_shownumber":
                    buildSpreadRowColDimension(true);
                    break;
                case "btn_closenumber":
                    buildSpreadRowColDimension(false);
                    break;
                case "show_dimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
                    break;
                case "show_dimnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBER.getIndex());
                    break;
                case "show_dimnamenumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                    break;
                case "btn_showsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                    break;
                case "btn_showsimnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                    break;
                case "btn_showlongnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                    break;
                case "btn_showlongname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAME.getIndex());
                    break;
                case "btn_showlongnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                    break;
                case "show_dimnumbername":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex());
                    break;
                case "btn_shownumsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex());
                    break;
                case "btn_showlongnumname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex());
                    break;
                case "btn_close":
                    // Only the first sheet's change flag is checked. The "isClose" callback id is
                    // answered in confirmCallBack.
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已变更但未保存，确认退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        this.getView().close();
                    }
                    break;
                // All unit buttons share one handler, which receives the item key itself.
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    this.dataUnitChange(key);
                    break;
                case "btn_hideemptyrows":
                    hideShowEmptyRows(false);
                    // Visibility state is kept in the page cache as the strings "true" and
                    // "false".
                    getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                case "btn_showemptyrows":
                    hideShowEmptyRows(true);
                    getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    getPageCache().put("isEmptycolsVisible", "true");
                    break;
                case "data_update":
                {
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                }
                case "btn_expandall":
                    getSpreadContainer().expandRowOrColOutlines(20, true, 0, true);
                    // 展开后，将缓存的折叠状态全部置为展开
                    cacheIndents(Boolean.FALSE);

                    break;
                case "btn_shrinkall":
                    getSpreadContainer().expandRowOrColOutlines(20,false,0,true);
                    // 折叠后，将缓存的折叠状态全部置为折叠
                    cacheIndents(Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }finally {
            endSpreadProxy();
            logger.info(stats.toString());
        }
    }

    /**
     * 展开或折叠后，更新pageCache中暂存的折叠状态
     * @param collapsed
     */
    private void cacheIndents(Boolean collapsed) {
        if (IDUtils.isNotNull(getProcessId())) {
            String strIndentParents = null;
            Long processId = getProcessId();
            Map<Object, Boolean> indentParents =null;
            if (IDUtils.isNotNull(processId) && (strIndentParents = getPageCache().get(processId + "CacheKey_indent")) != null) {
                indentParents = (Map)SerializationUtils.fromJsonString(strIndentParents, Map.class);

                if (indentParents != null &&  !indentParents.isEmpty()) {

                    Map<Object, Boolean> indentParentsRereshed = new HashMap<>(indentParents.size());
                    indentParents.forEach(
                            (k,v)->{
                                Boolean b = indentParentsRereshed.put(k, collapsed);
                            }
                    );
                    getPageCache().put(getProcessId() + "CacheKey_indent", SerializationUtils.toJsonString(indentParentsRereshed));
                }
            }

        }

    }

    public void hideShowEmptyRows(boolean isVisible){
        // The first argument selects rows (true) or columns (false). The second shows (true) or
        // hides (false).
        hideShowEmptyRowCols(true,isVisible);
        // Filter-hidden handling is applied again only after rows change. Columns have no such
        // step.
        handleFilterHidden(getFilterWithFilterAndCentralized());
    }

    public void hideShowEmptyCols(boolean isVisible){
        hideShowEmptyRowCols(false,isVisible);
    }

    /**
     * 显示/隐藏空白行列
     * @param isRow
     * @param isVisible
     */
    public void hideShowEmptyRowCols(boolean isRow,boolean isVisible){
        IEbSpreadManager spreadManager = getSpreadManager();
        IModelCacheHelper modelCache = getModelCacheHelper(getModelId());
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if(sheet != null){
            // Before hiding, the whole value-area row range is refetched through refreshAllRows,
            // so the emptiness check below works on current values rather than only the last
            // viewed area.
            if (!isVisible){
                refreshAllRows();
            }
            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            if(isRow){//空白行
                for(int i = rStart;i < rEnd;i++){
                    // Every index is added first. Those found holding a value are subtracted at
                    // the end through indexsWithData.
                    indexs.add(i);
                    boolean hasData = false;
                    for(int j = cStart;j < cEnd;j++){
                        if((cells = table.get(i)) != null && cells.get(j) != null && cells.get(j).getValue() != null){//有值
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    // When showing, an empty row stays hidden if any of its row dimension members
                    // is missing from the model cache or disabled. One such member is enough to
                    // drop the row.
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()){
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), (Long) ebSpreadManager.getDimemsionViews().get(entry.getKey()),
                                    value.getDimMemberNumber());
                            if (member == null || member.isDisable()){
                                indexs.remove(i);
                                break;
                            }
                        }
                    }
                }
            }else{//空白列
                for(int i = cStart;i < cEnd;i++){
                    indexs.add(i);
                    boolean hasData = false;
                    for(int j = rStart;j < rEnd;j++){
                        // The table is indexed by row, then column, so the column loop reads
                        // table.get(row).get(column).
                        if((cells = table.get(j)) != null && cells.get(i) != null && cells.get(i).getValue() != null){//有值
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    // Same rule as for rows: an empty column with a missing or disabled column
                    // member is not made visible again.
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
                        for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()){
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), (Long) ebSpreadManager.getDimemsionViews().get(entry.getKey()),
                                    value.getDimMemberNumber());
                            if (member == null || member.isDisable()){
                                indexs.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
            indexs.removeAll(indexsWithData);

            if(isRow){
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs),isVisible);
                if (!isVisible){
                    getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedRows");
                }
            }else{
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs),isVisible);
                if (!isVisible){
                    getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedCols");
                }
            }
        }
    }

    public void refreshAllRows(){
        if (getSpreadManager() == null){
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        Map<String,Map<String,Integer>> dataInfo = new LinkedHashMap<>();
        Map<String,Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow",sheet.getValueAreaRowStart());
        dataMap.put("bottomRow",sheet.getRealMaxRows());
        dataMap.put("leftCol",0);
        // The column range is fixed at 0 to 50 whatever the sheet width. The row range runs from
        // the value-area start to the real row count.
        dataMap.put("rightCol",50);
        dataInfo.put("data",dataMap);
        virtualModelCallBack(dataInfo);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "drillthrough":
                // Drill-through from the click control starts with no key.
                drillthrough(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isModified(){
        return getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null &&
                !isGraphRelation() && getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    @Override
    public void setModified(boolean modified) {
        if (getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null
                && !isGraphRelation()){
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    /**
     * True when this form, or its parent form, has entity "eb_relation_graph".
     */
    private boolean isGraphRelation(){
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    /**
     * 根据回调ID处理确认框结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("DynamicReportProcess.confirmCallBack {}", key);
        if ("isClose".equals(key)) {//判断是否是关闭回调
            // The result value is compared with the OK name string, unlike the Yes check below,
            // which compares the numeric result.
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                this.getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                saveReportData();
                ebSpreadManager.getToDeleteData().clear();
            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            cacheSpreadManager();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if(isMockCreateNewData()){
            return;
        }

        // 数据模型已初始化时，不再次初始化
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized()) {
            return;
        }
        // 缓存成员默认显示类型
        BgTemplate baseInfo = getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }
        updateDimProperty();
        this.removeRefreshRows();

        // Empty-row hiding is reset for every form except report query processing.
        if (!isReportQueryProcess()){
            resetHideEmptyRows();
        }
        //清空禁用成员单元格缓存
        clearDisAbleMemberCache();
        //清空上次可视区域缓存
        cacheLastViewArea(null);
        // Report analysis always uses virtual mode with 10. Otherwise the template switch decides,
        // and virtual mode defaults to on when there is no template info.
        if (isReportAnalysis()) {
            setVirtualMode(true, 10);
        } else {
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            setVirtualMode(templateBaseInfo != null ? templateBaseInfo.getVirtualModeSwitch() : true);
        }
        hideOrShowMenu();
        // 调用父类方法
        super.afterCreateNewData(e);
        // The toolbar is closed only after the parent initialization has run.
        getspreadContainer().closeToolbar();
    }

    /**
     * 根据维度是否被禁用，隐藏行列表格
     * @param isWhole 是否全部维度
     * @param isRow 是否行成员
     * @param index 被操作的维度
     * @param expandCnt 返回结果展开的层次
     */
    public void hideDisableMemberEmptyRowCols(Boolean isWhole, boolean isRow, int index, int expandCnt){
        Pair<List<Integer>, List<Integer>> disAbleMemberCache = getDisAbleMemberCache(isWhole, isRow, index, expandCnt);
        List<Integer> disableRows = disAbleMemberCache.p1;
        List<Integer> disableCols = disAbleMemberCache.p2;
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if(sheet != null){
            List<List<ECell>> table = sheet.getTable();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            List<ECell> cells = null;
            //隐藏指定行列的空行
            if (CollectionUtils.isNotEmpty(disableRows)){
                Iterator<Integer> rowIterator = disableRows.iterator();
                while (rowIterator.hasNext()){
                    Integer i = rowIterator.next();
                    for(int j = cStart;j < cEnd;j++){
                        if((cells = table.get(i)) != null && cells.get(j) != null && cells.get(j).getValue() != null){//有值
                            rowIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setRowsVisible(Lists.newArrayList(disableRows), false);
            }
            if (CollectionUtils.isNotEmpty(disableCols)){
                Iterator<Integer> colIterator = disableCols.iterator();
                while (colIterator.hasNext()){
                    Integer i = colIterator.next();
                    for(int j = rStart;j < rEnd;j++){
                        if((cells = table.get(j)) != null && cells.get(i) != null && cells.get(i).getValue() != null){//有值
                            colIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setColumnsVisible(Lists.newArrayList(disableCols), false);
            }

        }
    }

    /**
     * 清空禁用成员单元格的缓存
     */
    public void clearDisAbleMemberCache() {
        // Removes the disabled-member row and column cache from the page cache.
        getPageCache().remove("disableMemberRowCol");
    }
}
