/*
 * Runs the screen that links budget balances to the control records behind them, for one model and
 * dataset passed in as custom form parameters. A filter panel of dimension-member fields drives an
 * OLAP query. The returned cells are folded into summary rows in entryentity1 holding budget,
 * occupied, executed, initial actual, in-transit budget and balance. Selecting summary rows
 * queries the business model's control-record table and builds a tree of bill records in
 * entryentity2, with write-offs and related bill numbers. Lookup maps, bill links, the display
 * mode and the load-more flag are shared through Base64 entries in the page cache. Export writes
 * both grids to an XLSX workbook and sends it to the client as a download.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Reset;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.RelQueryExecuteExportSetting;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.multiSelOne.MultiSelOneFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Report form plugin for the screen. It handles row clicks on the summary grid, F7 selection on
 * the filter fields, expansion of summary nodes in the control-record tree, and page binding of
 * the summary grid, where balances are filled in lazily.
 */
public class RelQueryExecuteRecordPlugin extends ReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener, TreeNodeQueryListener, EntryGridBindDataListener {
    /**
     * Key of the summary grid that holds one row per member combination; several methods also use
     * the same literal directly.
     */
    private static final String MIAN_ENTRYENTITY = "entryentity1";
    /**
     * Key of the tree grid of control records for the selected summary rows; summary nodes carry
     * their detail rows in detail_info.
     */
    private static final String BIZ_ENTRYENTITY = "entryentity2";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_EXPORT_ALL = "btn_exportall";
    /**
     * The three display buttons double as display-mode values: itemClick stores the clicked key in
     * the page cache under MEM_DISTYPE, and every formatter compares against these constants, with
     * any other value meaning names only.
     */
    private static final String BTN_SHOWNUMBER = "btn_shownumber";
    private static final String BTN_SHOWNUMNAME = "btn_shownumname";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_SHOWNAME = "btn_showname";
    private static final String BTN_LOADMORE = "btn_loadmore";
    /**
     * Used both as the page-cache key and as the custom form parameter name for a Base64 map from
     * dimension number to member ids, used to preset the filter panel.
     */
    private static final String CACHE_DIMKEYVALUEMAP = "dimKeyValueMap";
    //控制维度自定义维度前缀
    private static final String PRE_F7_CUSTOM = "custom";
    //行数据自定义维度实体前缀
    private static final String PRE_ENTRY_CUSTOM = "e_custom";
    // 缓存所有行控制记录
    private static final String CACHE_ALL_ROWCONTROLRECORDS= "allRowControlRecords";
    // 缓存关联单据控制记录
    private static final String CACHE_RELBILL_CONTROLRECORDS= "cacheRelBillControlRecords";
    // 缓存用户自定义维度显示名称与编码对应关系
    private static final String CACHE_CUSTOM_DIMKEYMAP= "customDimKeyMap";
    //控制记录单据缓存信息
    private static final String CACHE_BILL_INFO = "cache_bill_info";
    //首次查询最多显示的行数
    private static final int MAX_ROW_COUNT= 10000;
    //查询契约控制记录最多行数
    private static final int MAX_QUERY_CONTROL_RECORD_ROW= 10000;
    //导出契约控制记录最多行数
    private static final int MAX_EXPORT_CONTROL_RECORD_ROW= 100000;
    //标题行最多分组数量
    private static final int MAX_EXPORT_GROUP_COUNT= 5000;
    //是否为加载更多
    private static final String NEED_LOAD_MORE_DATA = "needLoadMoreData";
    // 缓存成员显示类型
    private static final String MEM_DISTYPE = "memDisType";
    /**
     * Lower-case filter control keys in sort priority; the same order sets the dimension columns
     * of the exported header. Only custom0 to custom9 appear, so sorting looks at no more than ten
     * custom dimensions.
     */
    private static final List<String> sortWayList = Arrays.asList("entity","account","budgetperiod","custom0","custom1",
            "custom2","custom3","custom4","custom5","custom6","custom7","custom8","custom9","version","datatype",
            "audittrail","changetype","currency","metric","internalcompany");
    // 编码已知，不需要查询的维度
    private static final Set<String> notNeedFindLeafDim = Sets.newHashSet("Version","AuditTrail","ChangeType","Currency","Metric");
    // 展示时忽略的维度
    private static final Set<String> ignoreDim = Sets.newHashSet("Version","DataType","AuditTrail","ChangeType");
    // 按单一成员选择的维度
    private static final Set<String> singleSelDim = Sets.newHashSet("Version","DataType","AuditTrail","ChangeType");
    // 固定单据展示字段
    private static final List<String> presetBillShowFiled = Arrays.asList("description", "bizdate", "applier.name", "billstatus");

    private static final Log log = LogFactory.getLog(RelQueryExecuteRecordPlugin.class);

    /**
     * Cell clicks on the control-record tree come back to this plugin; hyperlink clicks on that
     * grid are registered separately in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid controlRecordTree = (TreeEntryGrid) this.getControl(BIZ_ENTRYENTITY);
        controlRecordTree.addCellClickListener(this);
    }

    @Override
    public void ebPreOpen(PreOpenFormEventArgs e) {
        super.ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * The order of these calls matters. updateCusDimShowInfo caches the custom dimension key map,
     * which cacheF7ControlDimNumber and initFilterPanelF7Data both read. The panel values must be
     * set before initEntryData runs the first search, because that search reads them back from the
     * model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        updateCusDimShowInfo();
        cacheF7ControlDimNumber();
        initFilterPanelF7Data();
        initEntryData();
        // 如果存在默认方案，先取消默认
        canelDefaultScheme();
        // 新版应用隐藏数据集
        if (NewEbAppUtil.isNewEbApp(getView())){
            getView().setVisible(false,"dataset");
        }
    }

    // 取消默认方案
    private void canelDefaultScheme() {
        List<FilterScheme> curFormAllScheme = getCurFormAllScheme();
        String schemeId = null;
        if (CollectionUtils.isNotEmpty(curFormAllScheme)){
            for (FilterScheme scheme : curFormAllScheme) {
                if (scheme.isDefault()){
                    schemeId = scheme.getId();
                }
            }
        }
        if (schemeId != null) {
            FilterModel filterModel = new FilterModel();
            filterModel.setFormId(this.getView().getEntityId());
            filterModel.updateScheme(schemeId, false, new StringBuilder());
        }
    }

    // 获取当前数据集联查执行记录显示维度
    private List<Dimension> getShowDimensionList(){
        Long dataSetId = getDataSetId();
        IModelCacheHelper orCreate = getModelCacheHelper();
        List<Dimension> datasetDimensions = new ArrayList<>(orCreate.getDimensionList(dataSetId));
        // 获取控制维度
        Set<Long> controlDimensionIds = getControlDimensionIds();
        if (controlDimensionIds.size() > 0){
            datasetDimensions.removeIf(e -> !controlDimensionIds.contains(e.getId()));
        }
        return datasetDimensions;
    }

    /**
     * Loads the single eb_bgmcontroldimension record for the current model and business model and
     * collects the dimensionid of each entry row. It returns an empty set when no record exists,
     * which getShowDimensionList reads as no restriction.
     */
    private Set<Long> getControlDimensionIds(){
        Set<Long> dims = new HashSet<>();
        String fields = "id,model.id,businessmodel.id,entryentity,entryentity.id,entryentity.dimensionid";
        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        builder.add(new QFilter("businessmodel", "=", getBizModelId()));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
        if (dynamicObject == null){
            return dims;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entries != null){
            for (DynamicObject entry : entries) {
                dims.add(entry.getLong("dimensionid"));
            }
        }
        return dims;
    }

    // 过滤得到数据集维度下的所有方案缓存在单据条件方案面板
    private void filterSchemeByDataset(){
        List<FilterScheme> curDatasetScheme = new ArrayList<>();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        List<FilterScheme> allSchemes = getCurFormAllScheme();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        if (CollectionUtils.isNotEmpty(allSchemes)){
            long modelId = 0;
            long datasetId = 0;
            for (FilterScheme filterScheme: allSchemes) {
                Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterScheme.getScheme(), HashMap.class);
                String custfilters = (String) filterMap.get("custfilters");
                DynamicObject scheme = (DynamicObject)jser.deserializeFromString(custfilters, (DynamicObjectType)null);
                DynamicObject model = scheme.getDynamicObject("model");
                DynamicObject dataset = scheme.getDynamicObject("dataset");
                if (model != null){
                    modelId = model.getLong("id");
                }
                if (dataset != null) {
                    datasetId = dataset.getLong("id");
                }
                if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(datasetId)){
                    continue;
                }
                // Both sides are compared as long values, so the custom parameters must be present
                // or the unboxing of a null Long throws.
                if (modelId == getModelId() && datasetId == getDataSetId()){
                    curDatasetScheme.add(filterScheme);
                }
            }
        }
        reportFilter.setSchemeList(curDatasetScheme);
        this.getView().updateView("reportfilterap");
    }

    /**
     * A fresh FilterModel bound to this form's entity id returns every scheme saved for the form.
     */
    private List<FilterScheme> getCurFormAllScheme(){
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(this.getView().getEntityId());
        return filterModel.getSchemeList();
    }

    // 初始化行数据
    private void initEntryData(){
        this.getModel().deleteEntryData("entryentity1");
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        search(null);
    }

    // 缓存过滤面板F7字段与维度编码的对应关系
    private void cacheF7ControlDimNumber(){
        Map<String, String> f7ControlDimNumber = new HashMap<>(16);
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        List<Dimension> dimensions = getShowDimensionList();
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            if (SysDimensionEnum.include(number, true)) {
                f7ControlDimNumber.put(number.toLowerCase(), number);
            }else {
                f7ControlDimNumber.put(customDimKeyMap.get(number), number);
            }
        }
        this.getPageCache().put("f7ControlDimNumber",SerializationUtils.serializeToBase64(f7ControlDimNumber));
    }

    /**
     * Returns an empty map when the cache has not been written yet, so callers then see no filter
     * fields at all.
     */
    private Map<String, String> getF7ControlDimNumber(){
        String f7ControlDimNumber = this.getPageCache().get("f7ControlDimNumber");
        if (f7ControlDimNumber != null){
            return SerializationUtils.deSerializeFromBase64(f7ControlDimNumber);
        }
        return new HashMap<>();
    }

    /**
     * Turns sortWayList into dimension numbers, keeping only keys that exist on this screen.
     * Example: with entity, account, budgetperiod and custom0 cached, the result is Entity,
     * Account, BudgetPeriod and the first custom dimension's number, in that order.
     */
    private List<String> getOrderDimNumbers(){
        List<String> dimNumbers = new ArrayList<>();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        for (String key : sortWayList) {
            if (f7ControlDimNumber.get(key) != null){
                dimNumbers.add(f7ControlDimNumber.get(key));
            }
        }
        return dimNumbers;
    }

    //更新过滤条件中自定义维度显示名称
    private void updateCusDimShowInfo(){
        List<Dimension> customDimensions = getCustomDimensions();
        Map<String, String> customDimKeyMap = new HashMap<>(16);
        int i = 0;
        for (Dimension dimension : customDimensions){
            String customDimKey = PRE_F7_CUSTOM + i;
            BasedataEdit control = this.getControl(customDimKey);
            control.setCaption(new LocaleString(dimension.getName()));

            String entryCustomDimKey = PRE_ENTRY_CUSTOM + i;
            TextEdit entrControl = this.getControl(entryCustomDimKey);
            entrControl.setCaption(new LocaleString(dimension.getName()));
            customDimKeyMap.put(dimension.getNumber(),customDimKey);
            i++;
        }
        cacheCustomDimKeyMap(customDimKeyMap);
    }

    /**
     * Presets the filter fields from the member ids handed over by the caller. Inside
     * beginInit/endInit the values are set without raising property-changed events.
     */
    private void initFilterPanelF7Data(){
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, List<Long>> dimKeyValueMap = getDimKeyValueMap();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        this.getModel().beginInit();
        this.getModel().setValue("model",getModelId());
        this.getModel().setValue("dataset",getDataSetId());
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewsMap = getViewsMap(modelCacheHelper, bizModel);
        // Each handed-over dimension is processed only when it is shown on this screen. The member
        // ids are reduced to those the user may read. An empty result leaves the field untouched.
        if(dimKeyValueMap.size() != 0){
            for(Map.Entry<String, List<Long>> entry : dimKeyValueMap.entrySet()){
                String dimNumber = entry.getKey();
                if (!showDimensionNums.contains(dimNumber)) {
                    continue;
                }
                Long viewId = viewsMap.get(dimNumber);
                List<Long> dimMemValue = entry.getValue();
                String controlKey = dimNumber.toLowerCase();
                // Custom dimensions are not addressed by their number but by the customN key
                // recorded in the cached map.
                if (!SysDimensionEnum.include(dimNumber,true)){
                    controlKey = customDimKeyMap.get(dimNumber);
                }
                Set<Long> _permissions = DimMembPermHelper.getReadPermMembIds(dimNumber, getModelId(), bizModel, viewId, true);
                if (_permissions != null){
                    dimMemValue.retainAll(_permissions);
                }
                //联查传递过来的条件为空，不需要给面板成员赋值
                if (dimMemValue.isEmpty()){
                    continue;
                }
                Control control = this.getControl(controlKey);
                // Multi-select fields receive every remaining id; a single-select field can hold
                // only one, so it gets the first id in the list.
                if (control instanceof MulBasedataEdit){
                    this.getModel().setValue(controlKey,dimMemValue.toArray());
                }else if(control instanceof BasedataEdit){
                    getModel().setValue(controlKey,dimMemValue.get(0));
                }
            }
        }
        getModel().endInit();
    }

    /**
     * Stores the custom dimension number to filter key map (for example Region to custom0) in the
     * page cache, where it outlives this request.
     */
    private void cacheCustomDimKeyMap(Map<String, String> customDimKeyMap){
        this.getPageCache().put(CACHE_CUSTOM_DIMKEYMAP,SerializationUtils.serializeToBase64(customDimKeyMap));
    }

    /**
     * Returns an empty map when nothing is cached, in which case every custom dimension lookup
     * yields null.
     */
    private Map<String, String> getCustomDimKeyMap(){
        String cache_customDimKeyMap = this.getPageCache().get(CACHE_CUSTOM_DIMKEYMAP);
        if(cache_customDimKeyMap != null){
            return SerializationUtils.deSerializeFromBase64(cache_customDimKeyMap);
        }
        return new HashMap<>();
    }

    // 获取控制维度视图Map
    private Map<String,Long> getViewsMap(IModelCacheHelper modelCacheHelper, Long bizModelId){
        if(isFromReport()){
            return  SerializationUtils.deSerializeFromBase64((String) getCustomFormParam("dimViewMap"));
        }
        return modelCacheHelper.getViewsByBusModel(bizModelId);
    }

    //获取自定义维度列表
    private List<Dimension> getCustomDimensions(){
        List<Dimension> dimensions = new ArrayList<>(10);
        List<Dimension> showDimensionList = getShowDimensionList();
        for (Dimension dimension : showDimensionList) {
            if (!SysDimensionEnum.include(dimension.getNumber(),true)){
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    // 获取扩展页面显示维度
    private Set<String> getShowDimensionNums(){
        Set<String> set = new HashSet<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        for(Dimension dimension : showDimensionList){
            set.add(dimension.getNumber());
        }
        return set;
    }

    /**
     * 根据查询条件以及过滤面板初始化行数据
     * @param queryParam
     */
    private void initMainEntryData(Map<String, List<String>> queryParam, Boolean isNeedLoadMore){
        List<Map<String,String>> controlMembers = new ArrayList<>(16);
        // 查询所有行维度数据
        List<RowDataEntity> rowDataEntities = getMainRowDataEntities(queryParam, controlMembers, isNeedLoadMore);
        log.info("rowDataEntities:" + rowDataEntities.size());
        if(CollectionUtils.isEmpty(rowDataEntities)){
            return;
        }
        // 查询首页行的预算余额
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        Long modelId = getModelId();
        Long dataSetId = getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, bizModelId);
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<String> controlDimensions = instance.getControlDimensions(modelId, dataSetId);
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalanceWithPageDim(modelId, bizModelId, controlMembers);
        Map<String,BigDecimal> balanceMap = new HashMap<>(16);
        // Balances are indexed by control key so each row can find its own by building the same
        // key from its member map.
        balances.forEach(e -> {
            BigDecimal decimal = balanceMap.put(instance.getCtlKey(e, controlDimensions), e.getBalance());
        });
        // Stays null until a display button is clicked, and a null mode makes
        // getValueByDisplayType show member names.
        String memDisType = this.getPageCache().get(MEM_DISTYPE);
        // 初始化行数据
        this.getModel().beginInit();
        // One grid row is created per summary entity in a single call, and the returned indices
        // are used in the same order as the list.
        int[] ints = this.getModel().batchCreateNewEntryRow("entryentity1", rowDataEntities.size());
        int i = 0;
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            Map<String, String> dimMemberValMap = rowDataEntity.getDimMemberValueMap();
            // The row's member map is kept as JSON because it is the only link back to member
            // numbers; record lookup, export and display switching all parse it again.
            this.getModel().setValue("dimkeyvaluemap",SerializationUtils.toJsonString(dimMemberValMap),ints[i]);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                // Each member number is resolved under its dimension's view; when the member is
                // not found, the column stays empty. The column key is e_ plus the lower-cased
                // number for system dimensions (BudgetPeriod goes to e_budgetperiod) and e_customN
                // for custom ones.
                Member member = modelCacheHelper.getMember(key,viewMap.get(key),value);
                if (member != null){
                    String memberValue = getValueByDisplayType(member,memDisType);
                    if (SysDimensionEnum.include(key,true)){
                        this.getModel().setValue("e_" + key.toLowerCase(),memberValue,ints[i]);
                    }else if (customDimKeyMap.get(key) != null){
                        this.getModel().setValue("e_" + customDimKeyMap.get(key).toLowerCase(),memberValue,ints[i]);
                    }
                }
            }
            // 赋值行数值
            this.getModel().setValue("e_budget",rowDataEntity.getBudget(),ints[i]);
            this.getModel().setValue("e_occupy",rowDataEntity.getOccupy(),ints[i]);
            this.getModel().setValue("e_execute",rowDataEntity.getExecute(),ints[i]);
            this.getModel().setValue("e_initactual",rowDataEntity.getInitActual(),ints[i]);
            this.getModel().setValue("e_budoccupy",rowDataEntity.getBudOccupy(),ints[i]);
            // Rows whose member maps were not sent to the balance query get null here, which
            // entryGridBindData later reads as a balance not yet filled.
            this.getModel().setValue("e_balance", balanceMap.get(AnalyseBudgetQueryService.getCtlKey(rowDataEntity.getDimMemberValueMap(),controlDimensions)), ints[i]);
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCustomDimVisible();
        setICDimVisible();
        this.getView().setEnable(false,"model","dataset");
        this.getView().setEnable(false,"entryentity1","entryentity2");
        updateBillShowField();
        filterSchemeByDataset();
        this.getView().setVisible(!isFromReport(), "reportfilterap");
    }

    // 设置内部公司列可见
    private void setICDimVisible(){
        Set<String> hashSet = getShowDimensionNums();
        boolean isContainIC = hashSet.contains("InternalCompany");
        this.getView().setVisible(isContainIC, "internalcompany","e_internalcompany");
    }

    //设置自定义维度列可见
    private void setCustomDimVisible(){
        List<String> hideKeys = new ArrayList<>();
        List<String> visibleKeys = new ArrayList<>();
        Set<String> showDimensionNums = getShowDimensionNums();
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        int size = customDimKeyMap.size();
        for (int i = 0; i <= 40; i ++){
            String f7Key = PRE_F7_CUSTOM + i;
            String entryf7Key = PRE_ENTRY_CUSTOM + i;
            if (i < size && showDimensionNums.contains(f7ControlDimNumber.get(f7Key))){
                visibleKeys.add(f7Key);visibleKeys.add(entryf7Key);
            }else {
                hideKeys.add(f7Key);hideKeys.add(entryf7Key);
            }
        }
        if (CollectionUtils.isNotEmpty(visibleKeys)){
            this.getView().setVisible(true, visibleKeys.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(hideKeys)){
            this.getView().setVisible(false, hideKeys.toArray(new String[0]));
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        // 切换方案重新设置下当前数据集方案
        filterSchemeByDataset();
        this.getView().updateView("reportfilterap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
        entryGrid.addRowClickListener(this);
        entryGrid.addDataBindListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getControl(BIZ_ENTRYENTITY);
        entryGrid1.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        // The F7 listener covers only the filter keys already present in the cached map when the
        // listener is registered.
        this.addF7SelectListener(this::beforeF7Select, getF7ControlDimNumber().keySet().toArray(new String[0]));
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
    }

    /**
     * The grid reports its page size as a string; it limits how many rows get balances in the
     * first query.
     */
    public int getMainEntryMaxPageRow(){
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
        return Integer.parseInt(entryGrid.getMaxPageRow());
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<kd.bos.entity.datamodel.RowDataEntity> rows = e.getRows();
        if (CollectionUtils.isEmpty(rows)){
            return;
        }
        e.setReloadRows(true);
        List<DynamicObject> curPageRowObject = rows.stream().map(kd.bos.entity.datamodel.RowDataEntity::getDataEntity).collect(Collectors.toList());
        if (curPageRowObject.get(0).get("e_balance")!=null){
            return;
        }
        fillDynamicObjectBalance(getModelId(),getDataSetId(), getBizModelId(),curPageRowObject);
    }

    /**
     * Only rows whose e_balance is still null are queried. Each row's stored member map is parsed
     * and used both as the balance request and as the key back to its row; rows without a map are
     * skipped. A balance that is not found stays null, so that row is queried again on its next
     * bind.
     */
    public void fillDynamicObjectBalance(Long modelId, Long dataSetId, Long bizModelId, Collection<DynamicObject> entryEntity){
        entryEntity = entryEntity.stream().filter(e -> e.get("e_balance") == null).collect(Collectors.toList());
        if (entryEntity.isEmpty()){
            return;
        }
        Map<Map<String,String>, DynamicObject> rowDyMap = new HashMap<>(entryEntity.size());
        List<Map<String,String>> memMapList = new ArrayList<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            String json = object.getString("dimkeyvaluemap");
            if (json != null){
                Map<String,String> memMap = SerializationUtils.fromJsonString(json,Map.class);
                memMapList.add(memMap);
                rowDyMap.put(memMap, object);
            }
        }
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        List<String> controlDimensions = instance.getControlDimensions(modelId, dataSetId);
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalanceWithPageDim(modelId, bizModelId, memMapList);
        // As in initMainEntryData, a later balance with the same control key replaces an earlier
        // one.
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        balances.forEach(e -> balanceMap.put(instance.getCtlKey(e, controlDimensions), e.getBalance()));
        for (Map.Entry<Map<String, String>, DynamicObject> entry : rowDyMap.entrySet()) {
            entry.getValue().set("e_balance", balanceMap.get(AnalyseBudgetQueryService.getCtlKey(entry.getKey(), controlDimensions)));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Reset) {
            args.setCancel(true);
            for(String controlKey : getF7ControlDimNumber().keySet()){
                this.getModel().setValue(controlKey,null);
                this.getView().updateView(controlKey);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        Object source = event.getSource();
        if (key.equals("model")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(this.getView()),null));
        }else if (key.equals("dataset")) {
            event.getCustomQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
        }else if (source instanceof BasedataEdit) {
            dimF7Select(event, key);
        }
    }

    /**
     * Builds the member picker for one filter field from the dimension mapped to its key. Version,
     * data type, currency and metric allow leaves only. Dimensions in singleSelDim allow one
     * member. Only customN fields may pick the root. Example: version maps to Version, so it is
     * leaf-only and single-select.
     */
    private void dimF7Select(BeforeF7SelectEvent event, String  controlKey){
        Object source = event.getSource();
        Long busModel = getModelCacheHelper().getBusModelByDataSet(getDataSetId());
        if (source instanceof BasedataEdit){
            Long modelId = getModelId();
            MemberF7Parameter f7Param  = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModel);
            f7Param.setDatasetId(getDataSetId());
            f7Param.setOnlySelLeaf(isOnlyLeaf(controlKey));
            f7Param.setMultiSelect(!singleSelDim.contains(getCurrentDimNumber(controlKey)));
            f7Param.setCanSelectRoot(controlKey.startsWith("custom"));
            NewF7Utils.openF7(event, f7Param);
        }
    }

    /**
     * Compares the control key and not the dimension number, so it depends on system keys being
     * the lower-cased dimension numbers.
     */
    private boolean isOnlyLeaf(String controlKey){
        return "version".equals(controlKey) || "datatype".equals(controlKey) || "currency".equals(controlKey) || "metric".equals(controlKey);
    }

    @Override
    public String getCurrentDimNumber(String controlKey){
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        return f7ControlDimNumber.get(controlKey);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if (MIAN_ENTRYENTITY.equals(entryKey)){
            refreshControlRecord();
        }
    }

    // 选中单据后，刷新控制记录树状行
    private void refreshControlRecord(){
        int[] selectRows = getSelectRow();
        if(selectRows.length == 0){
            this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
            return;
        }
        // 根据行选中查询关联控制记录
        List<BizRowDataEntity> selRowBizRowDataEntities = getBizRowDataEntities(false,false);
        updateBizRowDataEntity(selRowBizRowDataEntities);
        updateBillShowField();
    }

    /**
     * Runs the whole record pipeline for either all summary rows or the selected ones. It returns
     * an empty list when there are no rows, when the business model has no record table, or when a
     * query finds nothing. Example: business model id 123 reads table t_eb_cr123.
     */
    private List<BizRowDataEntity> getBizRowDataEntities(boolean isAll, boolean isExport){
        // 获取mem值和mem汇总值行KEY的键值对
        Set<String> dimMemberKeySet = new HashSet<>(16);
        Map<String, Set<String>> rowDimMemberInfo = getRowDimMemberInfo(isAll, dimMemberKeySet);
        if (rowDimMemberInfo.size() == 0){
            return new ArrayList<>(0);
        }
        // 查询关联控制记录
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long busModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, busModel);
        String crTable = "t_eb_cr" + busModel;
        // The record table exists only for business models that have produced control records, so
        // a missing table simply means nothing to show.
        if(!DB.exitsTable(BgBaseConstant.epm, crTable)){
            return new ArrayList<>(0);
        }
        BizModel bizModel = getBizModel(crTable);
        if(!bizModel.isEBByModel() && bizModel.getDimensions() == null){
            return new ArrayList<>(0);
        }
        // 获取展示维度
        List<Dimension> showDimensionList = getShowDimensionList();
        // An empty dimension list means the cached context is gone, so the user is asked to
        // refresh rather than getting a query with no member filter.
        if (CollectionUtils.isEmpty(showDimensionList)){
            throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // 构建查询语句
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, false);
        // 查询关联控制单据
        List<BgControlRecord> bgControlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, bizModel, false, dimMemberKeySet, isExport);
        if (CollectionUtils.isEmpty(bgControlRecords)){
            return new ArrayList<>(0);
        }
        // 根据关联契约单据查询关联单据控制记录
        List<BgControlRecord> relBillControlRecords = queryRelBillControlRecords(rowDimMemberInfo, modelCacheHelper, showDimensionList, bizModel, bgControlRecords, isExport);
        // 计算关联单据的冲销金额
        Map<String, BigDecimal> relBillNwrifAmount = getRelBillNwriteAmount(relBillControlRecords);
        Map<String, String> relBillNumbers = getRelBillNumber(relBillControlRecords);
        // 缓存父子单据信息
        cacheBillInfo(bgControlRecords, relBillControlRecords);
        // 操作名称
        Map<String, String> operationNameMap = queryOperationName(bgControlRecords);
        // 查询用户名称
        Map<Long, String> usernameMap = queryUserName(bgControlRecords);
        // 查询单据类型
        Set<String> entityNumbers = bgControlRecords.stream().map(BgControlRecord::getEntityNumber).collect(Collectors.toSet());
        Map<String, String> billTypeName = getBillTypeName(entityNumbers);
        //查询填写信息
        Map<String, Map<Long, DynamicObject>> reqFieldInfo = getReqFieldInfo(bgControlRecords);
        // 查询申请组织
        Set<Long> reqOrgUnitIds = bgControlRecords.stream().map(BgControlRecord::getReqOrgUnitId).collect(Collectors.toSet());
        Map<Long, DynamicObject> reqOrgUnitMap = getReqOrgUnitMember(reqOrgUnitIds, modelCacheHelper, viewMap.get("Entity"));
        // 查询费用项目
        Set<Long> reqAccountIds = bgControlRecords.stream().map(BgControlRecord::getReqAccountId).collect(Collectors.toSet());
        Map<Long, DynamicObject> reqAccountMap = getReqAccountMember(reqAccountIds, modelCacheHelper);
        // 获取需要展示的单据字段
        List<String> needShowFiled = getNeedShowBillFiled(isExport);
        // 查询单据展示附加信息
        Map<String, String[]> billShowFiledValue = getBillShowFiledValue(needShowFiled, bgControlRecords);
        // 构造数据
        return buildBizRowDataEntities(modelCacheHelper, bgControlRecords, relBillNwrifAmount, operationNameMap, usernameMap, relBillNumbers, billTypeName, reqOrgUnitMap, reqAccountMap, billShowFiledValue, needShowFiled, reqFieldInfo);
    }

    /**
     * Writes two entries per record: bill number to entity and bill id, and bill id to entity and
     * bill number. Hyperlinks on number columns and the id returned by the chooser can then both
     * be resolved. Example: bill B001 with id 42 in entity X gives B001 to [X, 42] and 42 to [X,
     * B001]; related records are written last and win on any clash.
     */
    private void cacheBillInfo(List<BgControlRecord> bgControlRecords, List<BgControlRecord> relBillControlRecords){
        Map<String, String[]> billInfos = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(bgControlRecords)){
            for (BgControlRecord bgControlRecord : bgControlRecords){
                String[] billInfo = new String[2]; billInfo[0] = bgControlRecord.getEntityNumber(); billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(), billInfo);
                String[] billInfo1 = new String[2]; billInfo1[0] = bgControlRecord.getEntityNumber(); billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(), billInfo1);
            }
        }
        if (CollectionUtils.isNotEmpty(relBillControlRecords)){
            for (BgControlRecord bgControlRecord : relBillControlRecords){
                String[] billInfo = new String[2]; billInfo[0] = bgControlRecord.getEntityNumber(); billInfo[1] = bgControlRecord.getBizId();
                billInfos.put(bgControlRecord.getBizNumber(), billInfo);
                String[] billInfo1 = new String[2]; billInfo1[0] = bgControlRecord.getEntityNumber(); billInfo1[1] = bgControlRecord.getBizNumber();
                billInfos.put(bgControlRecord.getBizId(), billInfo1);
            }
        }
        this.getPageCache().put(CACHE_BILL_INFO, SerializationUtils.serializeToBase64(billInfos));
    }

    /**
     * Throws instead of returning empty when the cache is gone, so a stale page asks to be
     * reopened.
     */
    private Map<String, String[]> getBillInfos(){
        String cache = this.getPageCache().get(CACHE_BILL_INFO);
        if (cache == null){
            throw new KDBizException(ResManager.loadKDString("无法找到单据的缓存信息，页面可能已过期，请重新打开。","RelQueryExecuteRecordPlugin_39","epm-eb-formplugin",new Object[0]));
        }
        return SerializationUtils.deSerializeFromBase64(cache);
    }

    private String[] getCurBillInfo(String billNumberOrBillId){
        return getBillInfos().get(billNumberOrBillId);
    }

    /**
     * Builds two outputs. The returned map holds, per dimension, the set of member numbers across
     * the chosen rows. dimMemberKeySet receives one member key per row. Example: rows E1/A1 and
     * E2/A1 give Entity {E1, E2} and Account {A1} with keys E1_A1_ and E2_A1_. The per-dimension
     * sets later form a cross product in SQL, so the keys are needed to drop combinations no row
     * has.
     */
    private Map<String, Set<String>> getRowDimMemberInfo(boolean isAll, Set<String> dimMemberKeySet){
        Map<String,Set<String>> rowDimMemberInfo = new HashMap<>(16);
        List<Dimension> showDimensionList = getShowDimensionList();
        if (isAll){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)){
                for (DynamicObject object : entryEntity) {
                    String dimKeyValueMapJson = object.getString("dimkeyvaluemap");
                    if (dimKeyValueMapJson == null){
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
                    }
                    Map<String,String> dimKeyValueMap = SerializationUtils.fromJsonString(dimKeyValueMapJson,Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()){
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(),e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        }else {
            int[] selectRows = getSelectRow();
            if(selectRows.length > 0){
                for (int selectRow : selectRows) {
                    Object dimKeyValueMapJson = this.getModel().getValue("dimkeyvaluemap", selectRow);
                    if (dimKeyValueMapJson == null){
                        throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
                    }
                    Map<String,String> dimKeyValueMap = SerializationUtils.fromJsonString(dimKeyValueMapJson.toString(),Map.class);
                    for (Map.Entry<String, String> entry : dimKeyValueMap.entrySet()){
                        Set<String> memNums = rowDimMemberInfo.computeIfAbsent(entry.getKey(),e -> new HashSet<>(10));
                        memNums.add(entry.getValue());
                    }
                    dimMemberKeySet.add(getMemberKeyByDimGroupInfo(dimKeyValueMap, showDimensionList));
                }
            }
        }
        return rowDimMemberInfo;
    }

    // 根据维度信息构建查询字段信息
    private SqlBuilder buildQueryControlRecordWhereStr(Map<String,Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, BizModel model, boolean isQueryRelBill){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(BgControlRecordUtils.getSql(model).toString(), new Object[0]);
        sqlBuilder.append(" where ", new Object[0]);
        sqlBuilder.append(" fmodelid = ? ", new Object[]{modelCacheHelper.getModelobj().getId()});
        fillMemFilterSqlFilter(rowDimMemberInfo, modelCacheHelper, showDimensionList, sqlBuilder, isQueryRelBill);
        if (!isQueryRelBill){
            // 只查无关联单据的记录
            sqlBuilder.append(" and  (", new Object[0]);
            sqlBuilder.append("frefbizid = ' ' or frefbizid = '' ", new Object[0]);
            // 或占用期间与预算期间不同的关联记录
            sqlBuilder.append("or (frefbizid != ' ' and frefbizid != '' and foccperiodid != 0 and fbgperiodid != foccperiodid)", new Object[0]);
            sqlBuilder.append(")", new Object[0]);
        }
        return sqlBuilder;
    }

    // 填充查询参数
    private void fillMemFilterSqlFilter(Map<String, Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, SqlBuilder sqlBuilder, boolean isQueryRelBill){
        Map<String, String> bgMdRecordFields = BgControlRecordUtils.getBgMdRecordFields();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        for (Dimension dimension : showDimensionList){
            String dimNumber = dimension.getNumber();
            String field = bgMdRecordFields.get(dimNumber);
            // ChangeType is limited to the Occupation and Execute members, the only two kinds the
            // tree rows classify.
            if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
                // 根据变动类型查询
                Long viewId = viewMap.get(SysDimensionEnum.ChangeType.getNumber());
                List<Object> members = new ArrayList<>(2);
                Member occupy = modelCacheHelper.getMember(dimNumber, viewId, "Occupation");
                Member execute = modelCacheHelper.getMember(dimNumber, viewId, "Execute");
                if (occupy != null) {
                    members.add(occupy.getId());
                }
                if (execute != null) {
                    members.add(execute.getId());
                }
                if (CollectionUtils.isNotEmpty(members)) {
                    sqlBuilder.append(" and ", new Object[0]).appendIn(field, members);
                }
            }else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
                Member entityInput = modelCacheHelper.getMember(dimNumber, null, "EntityInput");
                if (entityInput != null) {
                    sqlBuilder.append(" and ", new Object[0]).append(field, new Object[0]).append(" = ? ", new Object[]{entityInput.getId()});
                }
            }else if(dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                Member actual = modelCacheHelper.getMember(dimNumber, null, "Actual");
                if (actual != null) {
                    sqlBuilder.append(" and ", new Object[0]).append(field, new Object[0]).append(" = ? ", new Object[]{actual.getId()});
                }
            }else if(dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                Member version = modelCacheHelper.getMember(dimNumber, null, "ACTUAL");
                if (version != null) {
                    sqlBuilder.append(" and ", new Object[0]).append(field, new Object[0]).append(" = ? ", new Object[]{version.getId()});
                }
            }else if (isQueryRelBill && dimNumber.equals("BudgetPeriod")) {
                // 查询关联单据记录时不按期间过滤
                continue;
            }
            else{
                if (!SysDimensionEnum.include(dimNumber, true)){
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for(String memNumber : memNumbers){
                        // 自定义维度根据 用户自定义维度ID字段查询
                        Member cusMember = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if(cusMember != null){
                            memberIds.add(cusMember.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)){
                        // The user-defined id column is numbered from the dimension's mapped
                        // field. Example: fieldMapped dim3 filters on fuserdefinedid3.
                        String index = dimension.getFieldMapped().replaceAll("dim","");
                        sqlBuilder.append(" and ", new Object[0]).appendIn("fuserdefinedid" + index, memberIds);
                    }
                }else{
                    Set<String> memNumbers = rowDimMemberInfo.get(dimNumber);
                    List<Object> memberIds = new ArrayList<>(memNumbers.size());
                    for(String memNumber : memNumbers){
                        Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memNumber);
                        if(member != null){
                            memberIds.add(member.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(memberIds)){
                        sqlBuilder.append(" and ", new Object[0]).appendIn(field, memberIds);
                    }
                }
            }
        }
    }

    /**
     * 查询控制记录
     * @param sqlBuilder 查询语句
     * @param modelCacheHelper
     * @param showDimensionList  扩展页面显示维度
     * @param model
     * @param dimMemberKeySet 行选中维度key
     * @return
     */
    private List<BgControlRecord> queryControlRecords(SqlBuilder sqlBuilder, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, BizModel model, boolean isQueryRelBill, Set<String> dimMemberKeySet, boolean isExport){
        List<BgControlRecord> records = new LinkedList<>();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sqlBuilder)) {
            if (ds != null) {
                String field = null;
                Row row = null;
                BgControlRecord record = null;
                kd.epm.eb.common.model.Member member = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    record = new BgControlRecord();
                    record.setId(row.getLong("fid"));
                    record.setModelId(row.getLong("fmodelid"));
                    record.setEntityNumber(row.getString("fentitynumber"));
                    record.setBizId(row.getString("fbizid"));
                    record.setBizNumber(row.getString("fbiznumber"));
                    record.setOperation(row.getString("foperation"));
                    record.setAmount(row.getBigDecimal("famount"));
                    record.setBizModel(model);
                    record.setRefBizId(row.getString("frefbizid"));
                    record.setCreator(row.getLong("fcreatorid"));
                    record.setCreateTime(row.getDate("fcreatetime"));

                    // Any failure reading the serial JSON column is swallowed, so the record is
                    // kept without it.
                    try {
                        record.setSerialJson(row.getString("fserialtextjson"));
                    } catch (Throwable ex) {
                    }

                    // The occupied period is resolved without a view; when it is not found, the
                    // record keeps no occupied period and counts as same-period later.
                    Member occPeriod = modelCacheHelper.getMember(
                            "BudgetPeriod", 0L, row.getLong("foccperiodid")
                    );
                    if (occPeriod != null) {
                        record.setOccPeriod(new kd.epm.eb.common.model.Member(occPeriod.getId(), occPeriod.getName(), occPeriod.getNumber()));
                    }

                    // The raw org unit and account ids are kept even when no model member matches;
                    // buildBizRowDataEntities falls back to other sources for their names.
                    record.setReqOrgUnit(new kd.epm.eb.common.model.Member(row.getLong("freqorgunitid")));
                    Member entity = modelCacheHelper.getMember(
                            "Entity", viewMap.get("Entity"), record.getReqOrgUnit().getId()
                    );
                    if (entity != null) {
                        kd.epm.eb.common.model.Member reqOrgUnit = record.getReqOrgUnit();
                        reqOrgUnit.setNumber(entity.getNumber());
                        reqOrgUnit.setName(entity.getName());
                    }

                    record.setReqAccount(new kd.epm.eb.common.model.Member(row.getLong("freqaccountid")));
                    Member account = modelCacheHelper.getMember(
                            "Account", 0L, record.getReqAccount().getId()
                    );
                    if (account != null) {
                        kd.epm.eb.common.model.Member reqAccount = record.getReqAccount();
                        reqAccount.setNumber(account.getNumber());
                        reqAccount.setName(account.getName());
                    }

                    // Each model dimension's member id column comes from the common field map,
                    // except user-defined dimensions, which use their own id column.
                    Map<String, String> fields = BgControlRecordUtils.getCommFields(model);
                    for (kd.epm.eb.common.model.Dimension dimension : model.getDimensions()) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            field = BgControlUtils.getUserDefinedIdField(dimension);
                        } else {
                            field = fields.get(dimension.getNumber());
                        }

                        member = new kd.epm.eb.common.model.Member(row.getLong(field));
                        Member member1 = modelCacheHelper.getMember(
                                dimension.getNumber(), viewMap.get(dimension.getNumber()), member.getId()
                        );
                        if (member1 != null) {
                            member.setNumber(member1.getNumber());
                            member.setName(member1.getName());
                        }

                        member.setDimension(dimension);
                        record.setMember(member);
                    }
                    if (!isQueryRelBill){
                        // 过滤无法在选中行下联动展示的控制记录
                        String memberKeyByControlRecord = getMemberKeyByControlRecord(record, showDimensionList);
                        // Keys are built from the shown dimensions minus ignoreDim on both sides,
                        // so a record whose members form a combination no selected row has is
                        // dropped here.
                        if (dimMemberKeySet != null && !dimMemberKeySet.contains(memberKeyByControlRecord)){
                            continue;
                        }
                    }
                    records.add(record);
                    // The cap is checked after adding, so exactly the cap number of records is
                    // returned.
                    if(isExport && records.size() >= MAX_EXPORT_CONTROL_RECORD_ROW){
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批导出，只导出前%1行控制记录。", "RelQueryExecuteRecordPlugin_41", "epm-eb-formplugin", new Object[]{MAX_EXPORT_CONTROL_RECORD_ROW}), 5000);
                        break;
                    }
                    if(!isExport && records.size() >= MAX_QUERY_CONTROL_RECORD_ROW){
                        this.getView().showTipNotification(ResManager.loadResFormat("数据量过大，请分批查询，只返回前%1行控制记录。", "RelQueryExecuteRecordPlugin_42", "epm-eb-formplugin", new Object[]{MAX_QUERY_CONTROL_RECORD_ROW}), 5000);
                        break;
                    }
                }
            }
        }
        if (!isQueryRelBill){
            sortBgControlRecords(records);
        }
        return records;
    }
    // 对单据集合排序
    private void sortBgControlRecords(List<BgControlRecord> controlRecords){
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        controlRecords.sort((o1, o2) -> {
            int seq = - 1;
            for (String key : sortWayList) {
                String dimNumber = f7ControlDimNumber.get(key);
                if (dimNumber == null){
                    continue;
                }
                String dimMem1 = o1.getMemberNumber(dimNumber);
                String dimMem2 = o2.getMemberNumber(dimNumber);
                // The first dimension that differs decides the order; later dimensions are only
                // compared when earlier ones tie.
                seq = dimMem1.compareToIgnoreCase(dimMem2);
                if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                    break;
                }
            }
            if (seq == 0) {
                // 根据单号排序
                seq = o1.getBizNumber().compareToIgnoreCase(o2.getBizNumber());
                if (seq == 0) {
                    // 根据是否有关联单据排序
                    Boolean isNwrite1 = StringUtils.isBlank(o1.getRefBizId());
                    Boolean isNwrite2 = StringUtils.isBlank(o2.getRefBizId());
                    // Boolean false sorts before true, so for the same bill number a record with a
                    // reference (not blank) comes before one without.
                    seq = isNwrite1.compareTo(isNwrite2);
                }
                if (seq == 0) {
                    seq = o1.getCreateTime().compareTo(o2.getCreateTime());
                }
            }
            return seq;
        });
    }

    /**
     * Collects the non-blank bill ids of the main records and returns empty when there are none,
     * so the IN list is never empty. The member filter is rebuilt without the period condition,
     * and the results skip key filtering and sorting.
     */
    private List<BgControlRecord> queryRelBillControlRecords(Map<String, Set<String>> rowDimMemberInfo, IModelCacheHelper modelCacheHelper, List<Dimension> showDimensionList, BizModel model, List<BgControlRecord> bgControlRecords, boolean isExport){
        List<BgControlRecord> controlRecords = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)){
            return controlRecords;
        }
        List<Object> bizIds = new ArrayList<>();
        bgControlRecords.forEach(e -> {
            if (StringUtils.isNotBlank(e.getBizId())){
                bizIds.add(e.getBizId());
            }
        });
        if (CollectionUtils.isEmpty(bizIds)){
            return controlRecords;
        }
        SqlBuilder sqlBuilder = buildQueryControlRecordWhereStr(rowDimMemberInfo, modelCacheHelper, showDimensionList, model, true);
        sqlBuilder.append(" and ", new Object[0]);
        sqlBuilder.appendIn("frefbizid", bizIds);
        controlRecords = queryControlRecords(sqlBuilder, modelCacheHelper, showDimensionList, model, true, null, isExport);
        return controlRecords;
    }

    // 获取关联单据的冲销金额
    private Map<String, BigDecimal> getRelBillNwriteAmount(List<BgControlRecord> controlRecords){
        Map<String, BigDecimal> relBillNwritAmount = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords){
            // 跨期间的记录不计入
          Long occPeriodId = bgControlRecord.getOccPeriodId();
          Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
            if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)){
                continue;
            }
            // 根据成员编码和单据ID分组
            String signKey = bgControlRecord.getMemberKey(false) + bgControlRecord.getRefBizId();
            relBillNwritAmount.merge(signKey, bgControlRecord.getAmount(), BigDecimal::add);
        }
        return relBillNwritAmount;
    }

    // 获取关联单据编码
    private Map<String, String> getRelBillNumber(List<BgControlRecord> controlRecords){
        Map<String, String> relBillNumbers = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : controlRecords){
          String bizNumber = bgControlRecord.getBizNumber();
            kd.epm.eb.common.model.Member member = bgControlRecord.getMember(SysDimensionEnum.ChangeType.getNumber());
            if (member == null){
                continue;
            }
            // 根据成员编码、变动类型和单据ID分组
            String signKey = bgControlRecord.getMemberKey(true) + member.getNumber() + bgControlRecord.getRefBizId();
            if (relBillNumbers.get(signKey) != null && relBillNumbers.get(signKey).contains(bizNumber)){
                continue;
            }
            relBillNumbers.merge(signKey, bizNumber, (a,b) -> a + ";" +b);
        }
        return relBillNumbers;
    }

    // 构建控制记录行数据
    private List<BizRowDataEntity> buildBizRowDataEntities(IModelCacheHelper orCreate, List<BgControlRecord> bgControlRecords,
                                                           Map<String, BigDecimal> relBillNwrifAmount, Map<String, String> operationNameMap, Map<Long, String> usernameMap,
                                                           Map<String, String> relBillNumberStrMap, Map<String, String> billTypeName, Map<Long, DynamicObject> reqOrgUnitMap,
                                                           Map<Long, DynamicObject> reqAccountMap, Map<String, String[]> billShowFiledValue, List<String> needShowFiled,
                                                           Map<String, Map<Long, DynamicObject>> reqFieldInfo){
        // Turns each record into a tree row; records whose change type member is missing from the
        // model are dropped. When the combine flag is set, rows are then folded under summary
        // nodes.
        List<BizRowDataEntity> bizRowDataEntities = new ArrayList<>();
        if (bgControlRecords != null && bgControlRecords.size() > 0){
            List<Dimension> showDimensionList = getShowDimensionList();
            Map<String, Long> viewMap = getViewsMap(orCreate, getBizModelId());
            for (BgControlRecord bgControlRecord : bgControlRecords){
                kd.epm.eb.common.model.Member changeType = bgControlRecord.getMember(SysDimensionEnum.ChangeType.getNumber());
                Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), viewMap.get(SysDimensionEnum.ChangeType.getNumber()), changeType.getId());
                if (changeMember == null){
                    continue;
                }
                BigDecimal amount = bgControlRecord.getAmount();
                String bizId = bgControlRecord.getBizId();
                BizRowDataEntity bizRowDataEntity = new BizRowDataEntity();
                bizRowDataEntity.setId(bgControlRecord.getId());
                DynamicObject orgDynamicObject = null;
                // 将申请组织赋值
                if (!reqFieldInfo.isEmpty() && StringUtils.isNotEmpty(bgControlRecord.getReqEntBaseData()) && IDUtils.isNotEmptyLong(bgControlRecord.getReqEntId()) && reqFieldInfo.get(bgControlRecord.getReqEntBaseData()) != null && reqFieldInfo.get(bgControlRecord.getReqEntBaseData()).get(bgControlRecord.getReqEntId()) != null){
                    orgDynamicObject = reqFieldInfo.get(bgControlRecord.getReqEntBaseData()).get(bgControlRecord.getReqEntId());
                    if (orgDynamicObject != null){
                        bizRowDataEntity.setOrgunit(orgDynamicObject.getString("name"));
                        bizRowDataEntity.setOrgunitNumber(orgDynamicObject.getString("number"));
                    }
                }
                if (StringUtils.isEmpty(bizRowDataEntity.getOrgunitNumber())) {
                    orgDynamicObject = reqOrgUnitMap.get(bgControlRecord.getReqOrgUnitId());
                    if (orgDynamicObject != null){
                        bizRowDataEntity.setOrgunit(orgDynamicObject.getString("name"));
                        bizRowDataEntity.setOrgunitNumber(orgDynamicObject.getString("number"));
                    }
                }
                if (StringUtils.isEmpty(bizRowDataEntity.getOrgunitNumber())) {
                    Member orgMember = orCreate.getMember("Entity", viewMap.get("Entity"), bgControlRecord.getReqOrgUnitId());
                    if(orgMember != null){
                        bizRowDataEntity.setOrgunit(orgMember.getName());
                        bizRowDataEntity.setOrgunitNumber(orgMember.getNumber());
                    }
                }
                DynamicObject accountDynamicObject = null;
                // The account follows the same order: the serial JSON's base data first, then the
                // expense item entity, then the model's Account member.
                if (!reqFieldInfo.isEmpty() && StringUtils.isNotEmpty(bgControlRecord.getReqAccBaseData()) && IDUtils.isNotEmptyLong(bgControlRecord.getReqAccId()) && reqFieldInfo.get(bgControlRecord.getReqAccBaseData()) != null && reqFieldInfo.get(bgControlRecord.getReqAccBaseData()).get(bgControlRecord.getReqAccId()) != null){
                    accountDynamicObject = reqFieldInfo.get(bgControlRecord.getReqAccBaseData()).get(bgControlRecord.getReqAccId());
                    if (accountDynamicObject != null){
                        bizRowDataEntity.setAccount(accountDynamicObject.getString("name"));
                        bizRowDataEntity.setAccountNumber(accountDynamicObject.getString("number"));
                    }
                }
                if (StringUtils.isEmpty(bizRowDataEntity.getAccountNumber())) {
                    accountDynamicObject = reqAccountMap.get(bgControlRecord.getReqAccountId());
                    if (accountDynamicObject != null){
                        bizRowDataEntity.setAccount(accountDynamicObject.getString("name"));
                        bizRowDataEntity.setAccountNumber(accountDynamicObject.getString("number"));
                    }
                }
                if (StringUtils.isEmpty(bizRowDataEntity.getAccountNumber())) {
                    Member accountMember = orCreate.getMember("Account", 0L, bgControlRecord.getReqAccountId());
                    if(accountMember != null){
                        bizRowDataEntity.setAccount(accountMember.getName());
                        bizRowDataEntity.setAccountNumber(accountMember.getNumber());
                    }
                }
                Member periodMember = orCreate.getMember("BudgetPeriod", 0L, bgControlRecord.getMember("BudgetPeriod").getId());
                if (periodMember != null){
                    bizRowDataEntity.setPeriod(periodMember.getName());
                }
                Member currencyMember = orCreate.getMember("Currency", 0L, bgControlRecord.getMember("Currency").getId());
                if (currencyMember != null){
                    bizRowDataEntity.setCurrency(currencyMember.getName());
                }
                bizRowDataEntity.setEntitynumber(bgControlRecord.getEntityNumber());
                bizRowDataEntity.setBillTypeName(billTypeName.get(bgControlRecord.getEntityNumber()));
                bizRowDataEntity.setBizId(bgControlRecord.getBizId());
                bizRowDataEntity.setChangeTypeMemNumber(changeMember.getNumber());
                bizRowDataEntity.setBiznumber(bgControlRecord.getBizNumber());
                if (needShowFiled.size() > 0){
                    // Bill field values are keyed by entity number plus bill number. A bill that
                    // was not found still gets an array of the right length, so export columns
                    // keep their positions.
                    bizRowDataEntity.setBillShowFiledValue(billShowFiledValue.getOrDefault(bgControlRecord.getEntityNumber() + bgControlRecord.getBizNumber(),new String[needShowFiled.size()]));
                }
                bizRowDataEntity.setUserId(bgControlRecord.getCreator());
                // The applier, when the record has one, replaces the creator as the row's user;
                // queryUserName loads names by the same rule.
                Long applierId = bgControlRecord.getApplierId();
                if (IDUtils.isNotNull(applierId)){
                    bizRowDataEntity.setUserId(applierId);
                }
                bizRowDataEntity.setUserName(usernameMap.get(bizRowDataEntity.getUserId()));
                bizRowDataEntity.setCreatetime(bgControlRecord.getCreateTime());
                bizRowDataEntity.setMemberKey(getMemberKeyByControlRecord(bgControlRecord, showDimensionList));
                String operationName = bgControlRecord.getOperation();
                // Operation names are registered per entity and operation code; without a
                // registration the raw operation code is shown.
                if (operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation()) != null){
                    operationName = operationNameMap.get(bgControlRecord.getEntityNumber() + "_" + bgControlRecord.getOperation());
                }
                bizRowDataEntity.setOperation(operationName);
                // 占用期间与预算期间不同的记录标记为跨期，金额记为冲销数
                Long occPeriodId = bgControlRecord.getOccPeriodId();
                Long curPeriodId = bgControlRecord.getMember("BudgetPeriod").getId();
                // A record occupied in a period other than its budget period is flagged
                // cross-period. Its amount is shown as a write-off (occupation or execution)
                // instead of as occupied or executed, and no related bill numbers are attached.
                if (IDUtils.isNotEmptyLong(occPeriodId) && !IDUtils.equals(occPeriodId, curPeriodId)){
                    bizRowDataEntity.setDiffPeriod(true);
                    if("Occupation".equals(changeMember.getNumber())){
                        bizRowDataEntity.setNwriteoff(amount);
                    }else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setNwriteexecute(amount);
                    }
                }else{
                    // Same-period occupation: the row's own write-offs come from the sums keyed by
                    // its member key and its own bill id. The amount left is amount plus that sum,
                    // as in 100 + (-50) = 50.
                    if("Occupation".equals(changeMember.getNumber())){
                        bizRowDataEntity.setOccupy(amount);
                        BigDecimal bigDecimal = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (bigDecimal != null){
                            bizRowDataEntity.setNwriteoff(bigDecimal);
                            bizRowDataEntity.setNleftoccupy(amount.add(bigDecimal));
                        }
                    }else if ("Execute".equals(changeMember.getNumber())) {
                        bizRowDataEntity.setExecute(amount);
                        BigDecimal bigDecimal = relBillNwrifAmount.get(bgControlRecord.getMemberKey(false) + bizId);
                        if (bigDecimal != null){
                            bizRowDataEntity.setNwriteexecute(bigDecimal);
                        }
                    }
                    String relBillNumbers = relBillNumberStrMap.get(bgControlRecord.getMemberKey(true) + changeMember.getNumber() + bizId);
                    bizRowDataEntity.setRelBillNumber(relBillNumbers);
                }
                bizRowDataEntities.add(bizRowDataEntity);
            }
        }
        // 将同组明细行合并到汇总行下
        if (isNeedCombineDetailRow()){
            bizRowDataEntities = combineControlRecords(bizRowDataEntities);
        }
        return bizRowDataEntities;
    }

    /**
     * Joins the member numbers of the shown dimensions, except those in ignoreDim, each followed
     * by an underscore. Example: E1_A1_P1_. It must produce exactly the format of
     * getMemberKeyByDimGroupInfo, because records are matched to summary rows by comparing the
     * two.
     */
    private String getMemberKeyByControlRecord(BgControlRecord bgControlRecord, List<Dimension> showDimensionList){
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())){
                continue;
            }
            String memNum = bgControlRecord.getMemberNumber(dimension.getNumber());
            if (memNum != null){
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }

    /**
     * Builds the same key as getMemberKeyByControlRecord, but from a summary row's stored member
     * map.
     */
    private String getMemberKeyByDimGroupInfo(Map<String, String> dimKeyValueMap, List<Dimension> showDimensionList){
        StringBuilder str = new StringBuilder();
        for (Dimension dimension : showDimensionList) {
            if (ignoreDim.contains(dimension.getNumber())){
                continue;
            }
            String memNum = dimKeyValueMap.get(dimension.getNumber());
            if (memNum != null){
                str.append(memNum).append("_");
            }
        }
        return str.toString();
    }

    /**
     * Maps bill entity numbers to the names registered in eb_structofbill; unregistered entities
     * get no type name.
     */
    private Map<String, String> getBillTypeName(Set<String> entityNumbers){
        Map<String, String> billTypeName = new HashMap<>(16);
        if (!entityNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", "in", entityNumbers);
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_structofbill", "name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                billTypeName.put(obj.getString("number"), obj.getString("name"));
            }
        }
        return billTypeName;
    }

    /**
     * Only account ids that the model's Account dimension does not know are looked up as expense
     * items. Ids found in the model stay out of the map; ids found nowhere stay mapped to null.
     */
    private Map<Long, DynamicObject> getReqAccountMember(Set<Long> reqAccountIds, IModelCacheHelper modelCacheHelper){
        Map<Long, DynamicObject> accountMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqAccountIds)){
            return accountMap;
        }
        for(Long reqAccountId : reqAccountIds){
            Member member = modelCacheHelper.getMember("Account", 0L, reqAccountId);
            if (member == null){
                accountMap.put(reqAccountId,null);
            }
        }
        if (!accountMap.isEmpty()){
            QFilter filter = new QFilter("id", "in", accountMap.keySet());
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id, name, number", filter.toArray());
            for (DynamicObject obj : objs.values()) {
                accountMap.put(obj.getLong("id"),obj);
            }
        }
        return accountMap;
    }

    /**
     * Groups, per base data entity named in each record's serial JSON, the account and org ids to
     * load. Then it loads id, name and number for each group. The result maps entity name to id to
     * object, with null where nothing was loaded. Records whose JSON getters throw are skipped.
     */
    private Map<String, Map<Long, DynamicObject>> getReqFieldInfo(List<BgControlRecord> bgControlRecords){
        Map<String, Map<Long, DynamicObject>> reqObjInfo = new HashMap<>(bgControlRecords.size());
        for (BgControlRecord record : bgControlRecords){
            try {
                if (StringUtils.isNotEmpty(record.getSerialJson())){
                    if (StringUtils.isNotEmpty(record.getReqAccBaseData()) && IDUtils.isNotEmptyLong(record.getReqAccId())){
                        Map<Long, DynamicObject> retMap = reqObjInfo.getOrDefault(record.getReqAccBaseData(), new HashMap<>());
                        retMap.put(record.getReqAccId(), null);
                        reqObjInfo.put(record.getReqAccBaseData(), retMap);
                    }
                    if (StringUtils.isNotEmpty(record.getReqEntBaseData()) && IDUtils.isNotEmptyLong(record.getReqEntId())){
                        Map<Long, DynamicObject> retMap = reqObjInfo.getOrDefault(record.getReqEntBaseData(), new HashMap<>());
                        retMap.put(record.getReqEntId(), null);
                        reqObjInfo.put(record.getReqEntBaseData(), retMap);
                    }
                }
            }catch (Exception e){
            }
        }
        // 循环遍历请求数据库数据
        if (!reqObjInfo.isEmpty()){
            for (Map.Entry<String, Map<Long, DynamicObject>> entry : reqObjInfo.entrySet()){
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()){
                    continue;
                }
                Map<Long, DynamicObject> KVmap = entry.getValue();
                QFBuilder qfBuilder = QFBuilder.newQFilter().and("id", "in", KVmap.keySet());
                String metadata = entry.getKey();
                Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(metadata, "id, name, number", qfBuilder.toArray());
                for (DynamicObject obj : objs.values()) {
                    KVmap.put(obj.getLong("id"), obj);
                }
            }
        }
        return reqObjInfo;
    }
    /**
     * Ids not found as Entity members under the given view are loaded from bos_org; the loaded
     * objects replace the null placeholders.
     */
    private Map<Long, DynamicObject> getReqOrgUnitMember(Set<Long> reqOrgUnitIds, IModelCacheHelper modelCacheHelper, Long viewId){
        Map<Long, DynamicObject> reqOrgUnitMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reqOrgUnitIds)){
            return reqOrgUnitMap;
        }
        for(Long reqOrgUnitId : reqOrgUnitIds){
            Member member = modelCacheHelper.getMember("Entity", viewId, reqOrgUnitId);
            if (member == null){
                reqOrgUnitMap.put(reqOrgUnitId,null);
            }
        }
        QFilter filter = new QFilter("id", "in", reqOrgUnitMap.keySet());
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name, number", filter.toArray());
        for (DynamicObject obj : objs.values()) {
            reqOrgUnitMap.put(obj.getLong("id"),obj);
        }
        return reqOrgUnitMap;
    }

    /**
     * Uses the applier id when present, otherwise the creator, matching how
     * buildBizRowDataEntities picks the row's user.
     */
    private Map<Long, String> queryUserName(List<BgControlRecord> bgControlRecords){
        Map<Long, String> usernameMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)){
            return usernameMap;
        }
        bgControlRecords.forEach(e -> {
            Long applierId = e.getApplierId();
            if(IDUtils.isNotNull(applierId)){
                userIds.add(applierId);
            }else{
                userIds.add(e.getCreator());
            }
        });
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "name,id", new QFilter("id", "in", userIds).toArray());
        if (CollectionUtils.isNotEmpty(query)){
            for (DynamicObject object : query){
                usernameMap.put(object.getLong("id"), object.getString("name"));
            }
        }
        return usernameMap;
    }

    /**
     * The two IN lists are independent, so cross pairs may also come back. Lookups stay exact
     * because the map key joins entity and operation with an underscore.
     */
    private Map<String, String> queryOperationName(List<BgControlRecord> bgControlRecords){
        Map<String, String> operationNameMap = new HashMap<>(16);
        List<String> entityNumbers = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(bgControlRecords)){
            return operationNameMap;
        }
        bgControlRecords.forEach(e -> {
            entityNumbers.add(e.getEntityNumber());
            numbers.add(e.getOperation());
        });
        QFilter qFilter1 = new QFilter("fieldtable", "in", entityNumbers);
        QFilter qFilter2 = new QFilter("number", "in", numbers);
        String selectFiled = "fieldtable,number,name";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFiled, new QFilter[]{qFilter1, qFilter2});
        if(CollectionUtils.isNotEmpty(query)){
            for (DynamicObject object : query) {
                String entitynumber = object.getString("fieldtable");
                String operationNumber = object.getString("number");
                String operationName = object.getString("name");
                operationNameMap.put(entitynumber + "_" + operationNumber, operationName);
            }
        }
        return operationNameMap;
    }

    /**
     * 根据当前模型以及关联业务模型获取控制模型
     * @param crTable
     * @return
     */
    private BizModel getBizModel(String crTable){
        // 判断是否为业务模型查询
        BizModel model = new BizModel(ModelUtils.getModel(getModelId()));
        // For a model that is not an EB-by-model one, the control business model id is taken from
        // the table name. Example: t_eb_cr123 sets 123.
        if (!model.isEBByModel() && crTable.startsWith("t_eb_cr")){
            model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
        }
        // When the model carries no dimensions yet, the control dimensions are queried. For
        // business-model-based models the dimension list is then narrowed to those control
        // dimensions.
        if(model.getDimensions() == null || model.getDimensions().isEmpty()){
            BgControlUtils.queryControlDimension(model);
            if (!model.isEBByModel() && model.getControlDims() != null){
                List<kd.epm.eb.common.model.Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model,false);
                dimensions = model.filterControlDims(dimensions);
                model.setDimension(dimensions);
            }
        }
        return model;
    }

    // 将同组明细行合并到汇总行下
    private List<BizRowDataEntity> combineControlRecords(List<BizRowDataEntity> bizRowDataEntities){
        if (CollectionUtils.isEmpty(bizRowDataEntities)){
            return bizRowDataEntities;
        }
        Map<String, List<BizRowDataEntity>> groupMap = bizRowDataEntities.stream().collect(Collectors.groupingBy(BizRowDataEntity::getGroupKey,LinkedHashMap::new, Collectors.toList()));
        List<BizRowDataEntity> afterCombineBizRowData = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, List<BizRowDataEntity>> entry : groupMap.entrySet()){
            List<BizRowDataEntity> rowDataEntityList = entry.getValue();
            // 全部赋值父节点信息
            BizRowDataEntity collectRow = new BizRowDataEntity();
            afterCombineBizRowData.add(collectRow);
            collectRow.setCollect(true);
            collectRow.setPeriod(rowDataEntityList.get(0).getPeriod());
            collectRow.setCurrency(rowDataEntityList.get(0).getCurrency());
            collectRow.setEntitynumber(rowDataEntityList.get(0).getEntityNumber());
            collectRow.setBillTypeName(rowDataEntityList.get(0).getBillTypeName());
            collectRow.setBizId(rowDataEntityList.get(0).getBizId());
            collectRow.setChangeTypeMemNumber(rowDataEntityList.get(0).getChangeTypeMemNumber());
            collectRow.setBiznumber(rowDataEntityList.get(0).getBiznumber());
            collectRow.setNwriteoff(rowDataEntityList.get(0).getNwriteoff());
            collectRow.setNwriteexecute(rowDataEntityList.get(0).getNwriteexecute());
            collectRow.setMemberKey(rowDataEntityList.get(0).getMemberKey());
            collectRow.setBillShowFiledValue(rowDataEntityList.get(0).getBillShowFiledValue());
            collectRow.setDiffPeriod(rowDataEntityList.get(0).isDiffPeriod());
            // 取关联单据第一条记录的用户，创建时间，操作信息
            if (rowDataEntityList.size() > 0){
                collectRow.setUserId(rowDataEntityList.get(0).getUserId());
                collectRow.setUserName(rowDataEntityList.get(0).getUserName());
                collectRow.setCreatetime(rowDataEntityList.get(0).getCreatetime());
                collectRow.setRelBillNumber(rowDataEntityList.get(0).getRelBillNumber());
            }
            for (BizRowDataEntity rowDataEntity : rowDataEntityList){
                // 添加详细记录
                collectRow.addDetailRecord(rowDataEntity);
                // Write-offs are cleared on details after the node copied them from the first row,
                // so the group's write-off appears once, on the node.
                rowDataEntity.setNwriteoff(null);
                rowDataEntity.setNwriteexecute(null);
                // 获取组织与费用项目差异
                collectRow.setOrgunit(appendDiffMember(collectRow.getOrgunit(), rowDataEntity.getOrgunit()));
                collectRow.setOrgunitNumber(appendDiffMember(collectRow.getOrgunitNumber(), rowDataEntity.getOrgunitNumber() != null ? rowDataEntity.getOrgunitNumber() : ""));
                collectRow.setAccount(appendDiffMember(collectRow.getAccount(), rowDataEntity.getAccount()));
                collectRow.setAccountNumber(appendDiffMember(collectRow.getAccountNumber(), rowDataEntity.getAccountNumber() != null ? rowDataEntity.getAccountNumber() : ""));
                // 累加同组占用与执行
                collectRow.addOccupy(rowDataEntity.getOccupy());
                collectRow.addExecute(rowDataEntity.getExecute());
            }
        }
        return afterCombineBizRowData;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        int rowKey = evt.getRowKey();
        Object detailInfo = this.getModel().getValue("detail_info", rowKey);
        if (detailInfo != null && StringUtils.isNotEmpty(detailInfo.toString())){
            List<BizRowDataEntity> detailRowEntities = SerializationUtils.deSerializeFromBase64(detailInfo.toString());
            if (CollectionUtils.isEmpty(detailRowEntities)){
                return;
            }
            this.getModel().beginInit();
            int[] rowIndex = this.getModel().batchInsertEntryRow(BIZ_ENTRYENTITY, rowKey, detailRowEntities.size());
            int i = 0;
            for (BizRowDataEntity detailRowData : detailRowEntities){
                fillBizRowEntryEntityInfo(detailRowData,rowIndex[i]);
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView(BIZ_ENTRYENTITY);
        }
    }

    // 更新业务行数据
    private void updateBizRowDataEntity(List<BizRowDataEntity> bizRowDataEntities){
        this.getModel().beginInit();
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        if (bizRowDataEntities.size() > 0){
            int[] rows = this.getModel().batchCreateNewEntryRow(BIZ_ENTRYENTITY, bizRowDataEntities.size());
            int i = 0;
            for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities)
            {
                fillBizRowEntryEntityInfo(bizRowDataEntity,rows[i]);
                i++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView(BIZ_ENTRYENTITY);
    }

    /**
     * For each bill entity it queries the requested fields of all bills involved and returns, per
     * entity number plus bill number, an array ordered like needShowFiled. Ids become Longs when
     * the primary key is numeric. Combo values are turned into their labels and dates formatted to
     * seconds. If a query fails, a tip is shown and the values gathered so far are returned.
     */
    private Map<String, String[]> getBillShowFiledValue(List<String> needShowFiled, List<BgControlRecord> bgControlRecords){
        if (needShowFiled.size() == 0){
            return new HashMap<>(0);
        }
        Map<String, Set<String>> entityToBillIdMap = new HashMap<>(16);
        for (BgControlRecord bgControlRecord : bgControlRecords){
            String entityNumber = bgControlRecord.getEntityNumber();
            String bizId = bgControlRecord.getBizId();
            try {
                if (StringUtils.isNotEmpty(bizId)){
                    Set<String> billIds = entityToBillIdMap.computeIfAbsent(entityNumber, e -> new HashSet<>(16));
                    billIds.add(bizId);
                }
            }catch (Exception e){
                log.info("getBillShowFiledValue:"+e.toString());
            }
        }
        Map<String, String[]> billShowFiledValue = new HashMap<>(16);
        Map<String, String> comboItemKeyValues  = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : entityToBillIdMap.entrySet()){
            String entityNumber = entry.getKey();
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dynamicObjectType == null){
                continue;
            }
            Set<Object> billIds;
            ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();
            if (primaryKey instanceof LongProp || primaryKey instanceof BasedataProp || primaryKey instanceof IntegerProp) {
                billIds = new HashSet<>(IDUtils.toLongs(entry.getValue()));
            }
            else
            {
                billIds = new HashSet<>(entry.getValue());
            }
            Set<String> billWholeFiled = dynamicObjectType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            String billNumberField = ((BillEntityType) dynamicObjectType).getBillNo();
            if (StringUtils.isEmpty(billNumberField)) {
                continue;
            }
            Set<String> queryFiled = new HashSet<>(needShowFiled);
            // A field is kept when its first path segment is a property of the bill. Example:
            // applier.name is kept when the bill has applier. The bill number field is always
            // added, because it builds the result key.
            queryFiled.removeIf(e -> !billWholeFiled.contains(e.split("\\.")[0]));
            queryFiled.add(billNumberField);
            if (queryFiled.size() == 0) {
                continue;
            }
            for (String field : queryFiled){
                DynamicProperty property = dynamicObjectType.getProperty(field);
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    if (CollectionUtils.isNotEmpty(comboItems)) {
                        comboItems.forEach(item ->{
                            String s = comboItemKeyValues.put(property.getName() + item.getValue(), item.getName().getLocaleValue());
                        } );
                    }
                }
            }
            DynamicObjectCollection billInfo;
            try {
                billInfo = QueryServiceHelper.query(entityNumber, StringUtils.join(queryFiled.toArray(),","), new QFilter("id", "in", billIds).toArray());
            }catch (Exception e){
                this.getView().showTipNotification(ResManager.loadResFormat("联查执行记录扩展页面“单据另外展示字段”下拉项配置有误，请检查“%1”。", "RelQueryExecuteRecordPlugin_40", "epm-eb-formplugin", new Object[]{e.toString()}));
                return billShowFiledValue;
            }
            if (CollectionUtils.isNotEmpty(billInfo)){
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < needShowFiled.size(); i++){
                    // Fields the bill does not have leave a null at their position in the array.
                    if (queryFiled.contains(needShowFiled.get(i))){
                        // 赋值单据值
                        DynamicProperty property = dynamicObjectType.getProperty(needShowFiled.get(i));
                        if (property instanceof ComboProp){
                            // 下拉项
                            for (DynamicObject object : billInfo){
                                String[] values = billShowFiledValue.computeIfAbsent(entityNumber + object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = comboItemKeyValues.get(property.getName() + object.getString(needShowFiled.get(i)));
                            }
                        }else if(property instanceof DateProp){
                            // 日期
                            for (DynamicObject object : billInfo){
                                String[] values = billShowFiledValue.computeIfAbsent(entityNumber + object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = object.getDate(needShowFiled.get(i)) == null ? "" : dateFormat.format(object.getDate(needShowFiled.get(i)));
                            }
                        }else {
                            for (DynamicObject object : billInfo){
                                String[] values = billShowFiledValue.computeIfAbsent(entityNumber + object.getString(billNumberField), e -> new String[needShowFiled.size()]);
                                values[i] = object.getString(needShowFiled.get(i));
                            }
                        }
                    }
                }
            }
        }
        return billShowFiledValue;
    }

    // 更新单据展示字段列
    private void updateBillShowField(){

        // Captions up to ten extra columns, f_billshowfiled0 to 9, in selection order from the
        // bill field setting; the unused columns are hidden.
        Map<String, LocaleString> billShowFiledName = getUserCusBillShowFiled(false);
        Iterator<Map.Entry<String, LocaleString>> iterator = billShowFiledName.entrySet().iterator();
        Set<String> visibleField = new HashSet<>(5);
        Set<String> noVisibleField = new HashSet<>(5);
        for (int i = 0 ; i < 10 ; i++){
            String colKey = "f_billshowfiled" + i;
            if (iterator.hasNext()){
                visibleField.add(colKey);
                Map.Entry<String, LocaleString> next = iterator.next();
                TextEdit entrControl = this.getControl(colKey);
                entrControl.setCaption(billShowFiledName.get(next.getKey()));
            }else{
                noVisibleField.add(colKey);
            }
        }
        if (CollectionUtils.isNotEmpty(visibleField)){
            this.getView().setVisible(true, visibleField.toArray(new String[0]));
        }
        if (CollectionUtils.isNotEmpty(noVisibleField)){
            this.getView().setVisible(false, noVisibleField.toArray(new String[0]));
        }
    }

    /**
     * The four preset fields always come first, and fillBizRowEntryEntityInfo relies on that. For
     * export, isExport also drops selections that repeat a preset.
     */
    private List<String> getNeedShowBillFiled(boolean isExport){
        List<String> needShowBillFiled = new ArrayList<>(10);
        needShowBillFiled.addAll(presetBillShowFiled);
        needShowBillFiled.addAll(getUserCusBillShowFiled(isExport).keySet());
        return needShowBillFiled;
    }

    // 获取用户自定义展示字段值集合
    private Map<String, LocaleString> getUserCusBillShowFiled(boolean excludePreset){
        Map<String, LocaleString> billShowFiledName = new LinkedHashMap<>(16);
        MulComboProp mulComboProp = (MulComboProp)((MulComboEdit) this.getControl("billshowfield")).getProperty();
        Object billShowFieldStr = mulComboProp.getDefValue();
        List<ValueMapItem> comboItems = mulComboProp.getComboItems();
        Map<String, LocaleString> fieldNameMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
        String[] split = billShowFieldStr.toString().split(",");
        for (String field : split){
            if(!field.isEmpty() && !field.startsWith(",") && billShowFiledName.size() < 10 && fieldNameMap.containsKey(field)){
                billShowFiledName.put(field, fieldNameMap.get(field));
            }
        }
        if (!billShowFiledName.isEmpty() && excludePreset){
            presetBillShowFiled.forEach(billShowFiledName::remove);
        }
        return billShowFiledName;
    }

    // 行数据赋值
    private void fillBizRowEntryEntityInfo(BizRowDataEntity bizRowDataEntity, int rowIndex){
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(BIZ_ENTRYENTITY, rowIndex);
        String orgUnit = bizRowDataEntity.getOrgunit();
        String accont = bizRowDataEntity.getAccount();
        String orgUnitNumber = bizRowDataEntity.getOrgunitNumber();
        String accountNumber = bizRowDataEntity.getAccountNumber();
        Map<String, String> reqInfo = new HashMap<>(2);
        String orgNumberAndName = (StringUtils.isNotEmpty(orgUnitNumber)? orgUnitNumber +"#":"") + (StringUtils.isNotEmpty(orgUnit) ?orgUnit : "");
        String accountNumberAndName = (StringUtils.isNotEmpty(accountNumber) ? accountNumber +"#":"") + (StringUtils.isNotEmpty(accont) ? accont : "");
        reqInfo.put("entity", orgNumberAndName);
        reqInfo.put("account",accountNumberAndName);
        String memDisType = this.getPageCache().get(MEM_DISTYPE);
        if(BTN_SHOWNUMBER.equals(memDisType)){
            entryRowEntity.set("f_entity", StringUtils.isNotEmpty(orgUnitNumber) ? orgUnitNumber : "");
            entryRowEntity.set("f_account", StringUtils.isNotEmpty(accountNumber) ? accountNumber : "");
        }else if(BTN_SHOWNUMNAME.equals(memDisType)){
            entryRowEntity.set("f_entity", orgNumberAndName);
            entryRowEntity.set("f_account", accountNumberAndName);
        }else {
            entryRowEntity.set("f_entity", orgUnit);
            entryRowEntity.set("f_account", accont);
        }
        entryRowEntity.set("f_reqinfo",SerializationUtils.toJsonString(reqInfo));
        entryRowEntity.set("f_period", bizRowDataEntity.getPeriod());
        entryRowEntity.set("f_currency", bizRowDataEntity.getCurrency());
        entryRowEntity.set("f_entitynumber", bizRowDataEntity.getBillTypeName());
        entryRowEntity.set("f_billentitynumber", bizRowDataEntity.getEntityNumber());
        entryRowEntity.set("f_bizid", bizRowDataEntity.getBizId());
        entryRowEntity.set("f_biznumber", bizRowDataEntity.getBiznumber());
        entryRowEntity.set("t_creator_id", bizRowDataEntity.getUserId());
        entryRowEntity.set("f_createtime", bizRowDataEntity.getCreatetime());
        entryRowEntity.set("f_operation", bizRowDataEntity.getOperation());
        entryRowEntity.set("f_refbiznumber", bizRowDataEntity.getRelBillNumber());
        entryRowEntity.set("f_changetypememnumber", bizRowDataEntity.getChangeTypeMemNumber());
        entryRowEntity.set("f_occupy", bizRowDataEntity.getOccupy());
        entryRowEntity.set("f_nwriteoff", bizRowDataEntity.getNwriteoff());
        entryRowEntity.set("f_nleftoccupy", bizRowDataEntity.getNleftoccupy());
        entryRowEntity.set("f_execute", bizRowDataEntity.getExecute());
        entryRowEntity.set("f_nwriteexecute", bizRowDataEntity.getNwriteexecute());
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        if (billShowFiledValue != null && billShowFiledValue.length > 0){
            int field = 0;
            for (int i = 0 ; i < billShowFiledValue.length ; i++){
                // Array positions 0 to 3 are the preset description, business date, applier name
                // and bill status columns. Later positions go to f_billshowfiled0 upward in order.
                if (i == 0){
                    entryRowEntity.set("f_description", billShowFiledValue[i]);
                } else if (i == 1) {
                    entryRowEntity.set("f_bizdate", billShowFiledValue[i]);
                } else if (i == 2) {
                    entryRowEntity.set("f_appliername", billShowFiledValue[i]);
                } else if (i == 3) {
                    entryRowEntity.set("f_billstatus", billShowFiledValue[i]);
                } else {
                    entryRowEntity.set("f_billshowfiled" + field ++,  billShowFiledValue[i]);
                }
            }
        }
        // Summary nodes carry their details serialized, and queryTreeNodeChildren expands them on
        // demand.
        if(bizRowDataEntity.isCollect()){
            entryRowEntity.set("isgroupnode", true);
            entryRowEntity.set("detail_info", SerializationUtils.serializeToBase64(bizRowDataEntity.getDetailRecord()));
        }
    }

    /**
     * 获取选中行
     * @return
     */
    private int[] getSelectRow(){
        EntryGrid entryGrid = this.getControl(MIAN_ENTRYENTITY);
        return entryGrid.getSelectRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key){
            case "model":
                //模型发生变化
                toDealModelChange(changeSet[0]);
                break;
            case "dataset":
                //数据集发生变化
                toDealDataSetChange();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("multiSelOne".equals(backKey) && returnData != null) {
            mulRelBillSelClose(returnData);
        } else if("exportDataSetting".equals(backKey) && returnData != null){
            exportData(SerializationUtils.deSerializeFromBase64(returnData.toString()));
        }
    }

    /**
     * The chooser returns a bill id, and its cache entry supplies the entity; the bill is opened
     * by the returned id itself.
     */
    private void mulRelBillSelClose(Object returnData){
        if (returnData instanceof String) {
            String selectBillId = returnData.toString();
            String[] curBillInfo = getCurBillInfo(selectBillId);
            if (curBillInfo != null && curBillInfo.length == 2) {
                openBill(curBillInfo[0], selectBillId);
            }
        }
    }

    /**
     * 模型发生变化时进行的处理
     * @param changeData
     */
    private void toDealModelChange(ChangeData changeData){
        changeData.getNewValue();
    }

    /**
     * 数据集发生变化
     */
    private void toDealDataSetChange(){
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        String fieldName = evt.getFieldName();
        if ("f_biznumber".equals(fieldName)){
            openCurBill(evt);
        }else if ("f_refbiznumber".equals(fieldName)){
            openRelBill(evt);
        }
    }

    /**
     * The displayed bill number is the cache key for entity and id; uncached numbers do nothing.
     */
    private void openCurBill(HyperLinkClickEvent evt){
        int rowIndex = evt.getRowIndex();
        String billNumber = (String) this.getModel().getValue("f_biznumber", rowIndex);
        String[] curBillInfo = getCurBillInfo(billNumber);
        if (curBillInfo != null && curBillInfo.length == 2){
            openBill(curBillInfo[0], curBillInfo[1]);
        }
    }

    private void openRelBill(HyperLinkClickEvent evt){
        int rowIndex = evt.getRowIndex();
        String relBillNumberStr = (String) this.getModel().getValue("f_refbiznumber", rowIndex);
        if (StringUtils.isEmpty(relBillNumberStr)){
            return;
        }
        // Several related numbers are joined by semicolons, so a semicolon means the user must
        // pick one.
        if (relBillNumberStr.contains(";")) {
            // 关联单据字段中存在多个单据，选择其中一个打开
            String[] relBillNumbers = relBillNumberStr.split(";");
            openMulRelBillSelPage(relBillNumbers);
        }else{
            String[] curBillInfo = getCurBillInfo(relBillNumberStr);
            if (curBillInfo == null || curBillInfo.length != 2){
                return;
            }
            openBill(curBillInfo[0], curBillInfo[1]);
        }
    }

    /**
     * Chooser items map bill id to bill number; numbers missing from the cache are left out.
     */
    private void openMulRelBillSelPage(String[] relBillNumbers){
        Map<String, String[]> billInfos = getBillInfos();
        Map<String, String> items = new HashMap<>(relBillNumbers.length);
        for (String relBillNumber : relBillNumbers) {
            String[] billInfo = billInfos.get(relBillNumber);
            if (billInfo != null && billInfo.length == 2) {
               items.put(billInfo[1], relBillNumber);
            }
        }
        FormShowParameter multiSelOneFormShowPram = MultiSelOneFormPlugin.getMultiSelOneFormShowPram(this, items, ResManager.loadKDString("请选择一张单据", "RelQueryExecuteRecordPlugin_4", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(multiSelOneFormShowPram);
    }

    /**
     * 打开单据
     * @param entityNumber 单据编码
     * @param billId 单据ID
     */
    private void openBill(String entityNumber, String billId) {
        // The bill opens only when the view permission check returns an application id. That id is
        // passed on as checkRightAppId, and the bill opens read-only.
        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entityNumber,billId, this.getView());
        if (StringUtils.isNotEmpty(appId)) {
            Map<String, Object> openParameter = new HashMap<>();
            Map<String, Object> customParams = new HashMap<>();
            openParameter.put("formId", entityNumber);
            openParameter.put("pkId", billId);
            customParams.put("checkRightAppId", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_EXPORT:
                openExportDataSettingPage(false);
                break;
            case BTN_EXPORT_ALL:
                openExportDataSettingPage(true);
                break;
            case BTN_SHOWNAME:
            case BTN_SHOWNUMBER:
            case BTN_SHOWNUMNAME:
                this.getPageCache().put(MEM_DISTYPE,itemKey);
                updateDimMemberDisplayProp(itemKey);
                break;
            case BTN_REFRESH:
                search(null);
                break;
            case BTN_LOADMORE:
                loadMoreData();
                break;
        }
    }

    // 加载更多成员数据
    private void loadMoreData(){
        if(isNeedLoadMore()){
            try{
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。", "RelQueryExecuteRecordPlugin_35", "epm-eb-formplugin", new Object[0]))  );
                searchData(true);
                setNeedLoadMore(false);
            }catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }finally {
                this.getView().hideLoading();
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "RelQueryExecuteRecordPlugin_34", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Rewrites displayed member values without querying again. Summary rows are rebuilt from their
     * stored member maps; tree rows split the number#name text kept in f_reqinfo. Example: O1#HQ
     * shows O1, O1#HQ or HQ. A value without # is shown as is.
     */
    private void updateDimMemberDisplayProp(String displayType){
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        for (DynamicObject entryRowEntity : entryEntity){
            String dimKeyValueMapJson = entryRowEntity.getString("dimkeyvaluemap");
            if (dimKeyValueMapJson == null){
                continue;
            }
            Map<String,String> dimMemberValMap = SerializationUtils.fromJsonString(dimKeyValueMapJson,Map.class);
            for (Map.Entry<String, String> entry : dimMemberValMap.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                Member member = modelCacheHelper.getMember(key,viewMap.get(key),value);
                if (member != null){
                    String memValue = getValueByDisplayType(member,displayType);
                    if (SysDimensionEnum.include(key,true)){
                        entryRowEntity.set("e_" + key.toLowerCase(),memValue);
                    }else if (customDimKeyMap.get(key) != null){
                        entryRowEntity.set("e_" + customDimKeyMap.get(key).toLowerCase(),memValue);
                    }
                }
            }
        }
        DynamicObjectCollection entryEntity2 = this.getModel().getEntryEntity("entryentity2");
        for (DynamicObject entryRowEntity2 : entryEntity2){
            String reqInfo = entryRowEntity2.getString("f_reqinfo");
            if (StringUtils.isNotEmpty(reqInfo)){
                Map<String,String> reqInfolMap = SerializationUtils.fromJsonString(reqInfo,Map.class);
                if (reqInfolMap != null && !reqInfolMap.isEmpty()){
                    for (Map.Entry<String, String> entry : reqInfolMap.entrySet()){
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (StringUtils.isNotEmpty(value) && !"null".equals(value)){
                            String[] split = value.split("#");
                            if (BTN_SHOWNUMBER.equals(displayType)) {
                                entryRowEntity2.set("f_" + key, split.length > 1 ? split[0] : value);
                            }else if (BTN_SHOWNUMNAME.equals(displayType)) {
                                entryRowEntity2.set("f_" + key, value);
                            }else {
                                entryRowEntity2.set("f_" + key, split.length > 1 ? split[1] : value);
                            }
                        }
                    }
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(MIAN_ENTRYENTITY);
        this.getView().updateView(BIZ_ENTRYENTITY);
    }

    /**
     * Example: number E01, name HQ gives E01, E01#HQ or HQ; any other mode, including null, gives
     * the name.
     */
    private String getValueByDisplayType(Member member, String displayType){
        String value;
        if (BTN_SHOWNUMBER.equals(displayType)) {
            value = member.getNumber();
        }else if (BTN_SHOWNUMNAME.equals(displayType)) {
            value = member.getNumber()+ "#" + member.getName();
        }else{
            value = member.getName();
        }
        return value;
    }

    /**
     * The dialog is modal, and its result comes back to closedCallBack under exportDataSetting.
     */
    private void openExportDataSettingPage(boolean isExportAll){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_relqueryexecute_export");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isExportAll", isExportAll);
        formShowParameter.setCaption(ResManager.loadKDString("导出数据", "RelQueryExecuteRecordPlugin_54", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportDataSetting"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Exports all rows or the selected ones. The rows' records are gathered for the same scope,
     * the sheet is built, and the file is offered for download. Nothing happens when there are no
     * rows.
     */
    public void exportData(RelQueryExecuteExportSetting exportSetting){
        boolean isAll = exportSetting.isExportAll();
        List<DynamicObject> entityList = getMainEntityList(isAll);
        // 无可导出的行时直接返回
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        XSSFWorkbook excelBook = new XSSFWorkbook();
        Map<String, List<BizRowDataEntity>> rowControlRecords = getRowControlRecords(isAll, true);
        handleData(exportSetting, excelBook, entityList, rowControlRecords, getMainRowHeader(), getBizRowHeader(), getMainRowProps());
        exportEntity(excelBook);
        writeLog("export", new MultiLangEnumBridge("导出", "RelQueryExecuteRecordPlugin_46", "epm-eb-formplugin"), new MultiLangEnumBridge("导出成功。", "RelQueryExecuteRecordPlugin_45", "epm-eb-formplugin"));
    }

    /**
     * For a full export, balances still missing on pages never viewed are filled first, since they
     * are otherwise only filled on bind. A tip is shown when there is nothing to export or nothing
     * is selected.
     */
    private List<DynamicObject> getMainEntityList(boolean isAll){
        List<DynamicObject> entityList = new ArrayList<>(10);
        // 导出所有数据
        if (isAll){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MIAN_ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)){
                entityList.addAll(entryEntity);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "RelQueryExecuteRecordPlugin_38", "epm-eb-formplugin", new Object[0]));
            }
            fillDynamicObjectBalance(getModelId(), getDataSetId(), getBizModelId(), entityList);
            // 导出选中数据
        }else{
            int[] selectRows = getSelectRow();
            if (selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "RelQueryExecuteRecordPlugin_5", "epm-eb-formplugin", new Object[0]));
            }else{
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MIAN_ENTRYENTITY, selectRow);
                    entityList.add(entryRowEntity);
                }
            }
        }
        return entityList;
    }

    /**
     * Groups tree rows by member key, the same format handleData builds from each summary row, so
     * each row can find its records.
     */
    private Map<String, List<BizRowDataEntity>> getRowControlRecords(boolean isAll, boolean isExport){
        List<BizRowDataEntity> bizRowDataEntities = getBizRowDataEntities(isAll, isExport);
        Map<String, List<BizRowDataEntity>> relBizRowDataEntities = new HashMap<>(16);
        for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities){
            List<BizRowDataEntity> curMemberKeyRelBizRowData = relBizRowDataEntities.computeIfAbsent(bizRowDataEntity.getMemberKey(), e -> new ArrayList<>(10));
            curMemberKeyRelBizRowData.add(bizRowDataEntity);
        }
        return relBizRowDataEntities;
    }

    /**
     * Lists the grid properties of an exported summary row in column order. Example: two custom
     * dimensions give e_entity, e_account, e_budgetperiod, e_custom0, e_custom1, the six system
     * columns, an optional e_internalcompany and the six amounts.
     */
    private String[] getMainRowProps(){
        StringBuilder mainRowProps = new StringBuilder("e_entity,e_account,e_budgetperiod");
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (int i = 0; i < customDimKeyMap.size(); i ++){
            mainRowProps.append(",").append(PRE_ENTRY_CUSTOM).append(i);
        }
        mainRowProps.append(",e_version,e_datatype,e_audittrail,e_changetype,e_currency,e_metric,");
        List<String> orderDimNumbers = getOrderDimNumbers();
        if(orderDimNumbers.contains(SysDimensionEnum.InternalCompany.getNumber())){
            mainRowProps.append("e_").append(SysDimensionEnum.InternalCompany.getNumber().toLowerCase()).append(",");
        }
        mainRowProps.append("e_budget,e_occupy,e_execute,e_initactual,e_budoccupy,e_balance");
        return mainRowProps.toString().split(",");
    }
    /**
     * The caption order must follow createBizRowDataCell. First come eight bill columns, then the
     * four preset bill fields, then custom fields without presets (matching the export field
     * list), then eight record and amount columns.
     */
    private List<String> getBizRowHeader(){
        List<String> bizRowHeader = new ArrayList<>(10);
        bizRowHeader.add(ResManager.loadKDString("业务组织", "RelQueryExecuteRecordPlugin_6", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("费用项目", "RelQueryExecuteRecordPlugin_7", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("业务日期", "RelQueryExecuteRecordPlugin_8", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("币种", "RelQueryExecuteRecordPlugin_9", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据类型", "RelQueryExecuteRecordPlugin_10", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据类型实体编码", "RelQueryExecuteRecordPlugin_43", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据id", "RelQueryExecuteRecordPlugin_44", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据编码", "RelQueryExecuteRecordPlugin_11", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据事由", "RelQueryExecuteRecordPlugin_50", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据日期", "RelQueryExecuteRecordPlugin_51", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据申请人", "RelQueryExecuteRecordPlugin_52", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("单据状态", "RelQueryExecuteRecordPlugin_53", "epm-eb-formplugin", new Object[0]));
        Map<String, LocaleString> billShowFiledName = getUserCusBillShowFiled(true);
        if (billShowFiledName.size() > 0){
            for (LocaleString value : billShowFiledName.values()){
                bizRowHeader.add(value.getLocaleValue());
            }
        }
        bizRowHeader.add(ResManager.loadKDString("扣减申请人", "RelQueryExecuteRecordPlugin_12", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("扣减日期", "RelQueryExecuteRecordPlugin_13", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("扣减动作", "RelQueryExecuteRecordPlugin_14", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("关联单据编码", "RelQueryExecuteRecordPlugin_15", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_16", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("冲销占用数", "RelQueryExecuteRecordPlugin_17", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_18", "epm-eb-formplugin", new Object[0]));
        bizRowHeader.add(ResManager.loadKDString("冲销执行数", "RelQueryExecuteRecordPlugin_19", "epm-eb-formplugin", new Object[0]));
        return bizRowHeader;
    }

    /**
     * Dimension names in sort order, then the six amount captions, matching getMainRowProps.
     */
    private List<String> getMainRowHeader(){
        List<String> rowHeader = new ArrayList<>();
        List<String> orderDimNumbers = getOrderDimNumbers();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        orderDimNumbers.forEach(dimNumber -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            rowHeader.add(dimension.getName());
        });
        rowHeader.add(ResManager.loadKDString("预算数", "RelQueryExecuteRecordPlugin_20", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("占用数", "RelQueryExecuteRecordPlugin_21", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("执行数", "RelQueryExecuteRecordPlugin_22", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("初始化实际数", "RelQueryExecuteRecordPlugin_23", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("调整在途预算", "RelQueryExecuteRecordPlugin_24", "epm-eb-formplugin", new Object[0]));
        rowHeader.add(ResManager.loadKDString("预算余额", "RelQueryExecuteRecordPlugin_25", "epm-eb-formplugin", new Object[0]));
        return rowHeader;
    }


    /**
     * Row 0 holds the title and row 1 stays blank. When OLAP data is exported, a header row
     * follows, then each summary row. When bills are requested, each summary row is followed by a
     * bill header and its summary and detail rows.
     */
    private void handleData(RelQueryExecuteExportSetting exportSetting, XSSFWorkbook excelBook, List<DynamicObject> entityList,
                                                       Map<String, List<BizRowDataEntity>> allRowControlRecords, List<String> mainHeader, List<String> bizHeader, String[] mainRowProps){
        String billName = ResManager.loadKDString("联查执行记录", "RelQueryExecuteRecordPlugin_26", "epm-eb-formplugin", new Object[0]);
        XSSFSheet billSheet = excelBook.createSheet(billName);

        billSheet.setDefaultColumnWidth(20);
        CellStyle titleStyleCellStyle = getCellStyle(excelBook, true, false, true);
        CellStyle mainHeaderCellStyle = getCellStyle(excelBook, true, false, false);
        CellStyle mainDataCellTextStyle = getCellStyle(excelBook, false, false, false);
        CellStyle mainDataCellNumberStyle = getCellStyle(excelBook, false, false, false, true);
        CellStyle bizHeaderCellStyle = getCellStyle(excelBook, true, true, false);
        CellStyle bizDataCellTextStyle = getCellStyle(excelBook, false, true, false);
        CellStyle bizDataCellNumberStyle = getCellStyle(excelBook, false, true, false, true);
        XSSFRow schemeRow = billSheet.createRow(0);
        createTextCell(schemeRow, 0, ResManager.loadKDString("kingdee#预算执行记录", "RelQueryExecuteRecordPlugin_27", "epm-eb-formplugin", new Object[0]), titleStyleCellStyle);
        int rownum = 2;
        if (exportSetting.isExportOlapData()){
            XSSFRow mainHeaderRow = billSheet.createRow(rownum++);
            for (int i = 0 ; i < mainHeader.size() ; i ++){
                createTextCell(mainHeaderRow,i,mainHeader.get(i),mainHeaderCellStyle);
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Dimension> showDimensionList = getShowDimensionList();
        // Outline grouping is skipped entirely when the records fall into more than 5,000
        // member-key groups.
        boolean isExceedMaxGroupLimit = allRowControlRecords.size() > MAX_EXPORT_GROUP_COUNT;
        List<String> amountCol = Lists.newArrayList("e_budget", "e_occupy", "e_execute", "e_initactual", "e_budoccupy", "e_balance");
        for (DynamicObject dynamicObject : entityList){
            // 导出主数据
            if (exportSetting.isExportOlapData()){
                XSSFRow mainDataRow = billSheet.createRow(rownum ++);
                for (int l1 = 0 ; l1 < mainRowProps.length ; l1 ++){
                    String title = mainRowProps[l1];
                    if (amountCol.contains(title)) {
                        createNumberCell(mainDataRow, l1, dynamicObject.getString(title), mainDataCellNumberStyle);
                    } else {
                        createTextCell(mainDataRow, l1, dynamicObject.getString(title), mainDataCellTextStyle);
                    }
                }
            }
            // 导出关联控制单据数据
            if (exportSetting.isExportBillSummary() || exportSetting.isExportBillDetail()){
                String dimGroupInfoJson = dynamicObject.getString("dimkeyvaluemap");
                if (StringUtils.isEmpty(dimGroupInfoJson)){
                    throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请刷新页面后重试。", "RelQueryExecuteRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // Summary rows find their records by rebuilding the member key from their own
                // stored map; a row without a map means the page is stale.
                String memberKeyByDimGroupInfo = getMemberKeyByDimGroupInfo(SerializationUtils.fromJsonString(dimGroupInfoJson, Map.class), showDimensionList);
                List<BizRowDataEntity> bizRowDataEntities = allRowControlRecords.get(memberKeyByDimGroupInfo);
                if (CollectionUtils.isNotEmpty(bizRowDataEntities)){
                    XSSFRow bizHeaderRow = billSheet.createRow(rownum ++);
                    for (int l1 = 0 ; l1 < bizHeader.size() ; l1 ++){
                        createTextCell(bizHeaderRow,l1,bizHeader.get(l1),bizHeaderCellStyle);
                    }
                    int fromGroupRow = bizHeaderRow.getRowNum();
                    int toGroupRow = bizHeaderRow.getRowNum();
                    for (BizRowDataEntity bizRowDataEntity : bizRowDataEntities){
                        if (exportSetting.isExportBillSummary()){
                            XSSFRow bizDataRow = billSheet.createRow(rownum ++);
                            createBizRowDataCell(bizDataCellTextStyle, bizDataCellNumberStyle, bizRowDataEntity, bizDataRow, false, decimalFormat, dateFormat);
                        }
                        if (exportSetting.isExportBillDetail() && bizRowDataEntity.isCollect()){
                            List<BizRowDataEntity> detailRecord = bizRowDataEntity.getDetailRecord();
                            for (BizRowDataEntity bizRowData : detailRecord) {
                                XSSFRow detailRow = billSheet.createRow(rownum++);
                                createBizRowDataCell(bizDataCellTextStyle, bizDataCellNumberStyle, bizRowData, detailRow, true, decimalFormat, dateFormat);
                            }
                        }
                        toGroupRow = rownum - 1;
                    }
                    // The outline spans from the bill header to the last row written. Example:
                    // header at row 5 with two summaries of two details each groups rows 5 to 11.
                    if (exportSetting.isNeedGroupRow() && !isExceedMaxGroupLimit) {
                        billSheet.groupRow(fromGroupRow, toGroupRow);
                    }
                }
            }
        }
    }

    /**
     * Writes one record row in header order, formatting org and account by the current display
     * mode. Detail rows indent the org with six spaces. Amounts become 0.00 strings that
     * createNumberCell turns back into numbers.
     */
    private void createBizRowDataCell(CellStyle bizDataCellStyle, CellStyle bizDataCellNumberStyle, BizRowDataEntity bizRowDataEntity, XSSFRow bizDataRow, boolean isCollectRow, DecimalFormat decimalFormat, DateFormat dateFormat){
        int i1 = 0;
        String orgUnit = null;
        String account = null;
        Map<String, String> reqInfo = new HashMap<>(2);
        reqInfo.put("entity", (StringUtils.isNotEmpty(bizRowDataEntity.getOrgunitNumber()) ? bizRowDataEntity.getOrgunitNumber() +"#":"") + (StringUtils.isNotEmpty(bizRowDataEntity.getOrgunit()) ? bizRowDataEntity.getOrgunit() : ""));
        reqInfo.put("account",(StringUtils.isNotEmpty(bizRowDataEntity.getAccountNumber()) ? bizRowDataEntity.getAccountNumber()  +"#":"")  + (StringUtils.isNotEmpty(bizRowDataEntity.getAccount()) ?bizRowDataEntity.getAccount() : ""));
        String memDisType = this.getPageCache().get(MEM_DISTYPE);
        if(BTN_SHOWNUMBER.equals(memDisType)){
            orgUnit = bizRowDataEntity.getOrgunitNumber();
            account = bizRowDataEntity.getAccountNumber();
        }else if(BTN_SHOWNUMNAME.equals(memDisType)){
            orgUnit = reqInfo.get("entity");
            account = reqInfo.get("account");
        }else {
            orgUnit = bizRowDataEntity.getOrgunit();
            account = bizRowDataEntity.getAccount();
        }
        createTextCell(bizDataRow, i1++, isCollectRow && orgUnit != null ? "      " + orgUnit : orgUnit, bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, account, bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getPeriod(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getCurrency(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getBillTypeName(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getEntityNumber(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getBizId(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getBiznumber(), bizDataCellStyle);
        String[] billShowFiledValue = bizRowDataEntity.getBillShowFiledValue();
        if (billShowFiledValue != null && billShowFiledValue.length > 0){
            for (String value : billShowFiledValue){
                createTextCell(bizDataRow, i1 ++, value, bizDataCellStyle);
            }
        }
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getUserName(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getCreatetime() == null ? "" : dateFormat.format(bizRowDataEntity.getCreatetime()), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getOperation(), bizDataCellStyle);
        createTextCell(bizDataRow, i1 ++, bizRowDataEntity.getRelBillNumber(), bizDataCellStyle);
        createNumberCell(bizDataRow, i1 ++, bizRowDataEntity.getOccupy() == null ? "" : decimalFormat.format(bizRowDataEntity.getOccupy()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1 ++, bizRowDataEntity.getNwriteoff() == null ? "" : decimalFormat.format(bizRowDataEntity.getNwriteoff()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1 ++, bizRowDataEntity.getExecute() == null ? "" : decimalFormat.format(bizRowDataEntity.getExecute()), bizDataCellNumberStyle);
        createNumberCell(bizDataRow, i1, bizRowDataEntity.getNwriteexecute() == null ? "" : decimalFormat.format(bizRowDataEntity.getNwriteexecute()), bizDataCellNumberStyle);
    }

    private void createTextCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle){
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
    }

    /**
     * The cell is first set as text, and non-blank values are then parsed and stored as numbers.
     * Example: 1234.50 becomes 1234.5 and, with the numeric style, shows 1,234.50.
     */
    private void createNumberCell(XSSFRow xssfRow, int cellNum, String cellValue, CellStyle cellStyle){
        XSSFCell cell = xssfRow.createCell(cellNum);
        cell.setCellValue(cellValue);
        cell.setCellStyle(cellStyle);
        cell.setCellType(CellType.STRING);
        if (cellValue == null || "".equals(cellValue)) {
            return;
        }
        Double value = Double.valueOf(cellValue);
        cell.setCellValue(value);
        cell.setCellType(CellType.NUMERIC);
    }

    /**
     * Adds a #,##0.00 data format to the base style when the cell holds an amount.
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook, boolean height, boolean blankBackGround, boolean isTitle, Boolean isNumberic){
        CellStyle cellStyle = getCellStyle(excelBook, height, blankBackGround, isTitle);
        if (isNumberic){
            XSSFCreationHelper creationHelper = excelBook.getCreationHelper();
            cellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.00"));
        }
        return cellStyle;
    }

    /**
     * height makes the font bold. blankBackGround fills grey (240, 240, 240). isTitle fills blue,
     * and since it is set second it wins when both apply. Every style gets thin borders on all
     * four sides.
     */
    private CellStyle getCellStyle(XSSFWorkbook excelBook, boolean height, boolean blankBackGround, boolean isTitle){
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setBold(height);
        cellStyle.setFont(font);
        if (blankBackGround){
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(240,240,240),new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (isTitle){
            cellStyle.setFillForegroundColor(new XSSFColor(new Color(00,176,240),new DefaultIndexedColorMap()));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        return cellStyle;
    }

    /**
     * Writes the workbook to memory and saves it in the temporary file cache under a localized
     * file name. The resulting URL goes to the client as a download action. Write errors are
     * logged and processing continues; both streams are closed in finally.
     */
    private void exportEntity(XSSFWorkbook excelBook){
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e);
            }
            try {
                outStream.flush();
            } catch (IOException e2) {
                log.error(e2);
            }
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("联查执行记录.xlsx", "RelQueryExecuteRecordPlugin_28", "epm-eb-formplugin", new Object[0]), inStream, 10000);
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * 关联查询获取模型ID
     * @return
     */
    @Override
    public Long getModelId(){
        // Every lookup starts from the model id passed in the custom form parameters; nothing on
        // the form changes it.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    /**
     * 关联查询获取数据集ID
     * @return
     */
    public Long getDataSetId(){return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));}

    /**
     * The business model is resolved from the dataset, so both always refer to the same pair.
     */
    public Long getBizModelId(){
        return getIModelCacheHelper().getBusModelByDataSet(getDataSetId());
    }

    /**
     * 获取切换到联查执行页面的维度以及成员value得组合
     * @return
     */
    private Map<String,List<Long>> getDimKeyValueMap(){
        // The page cache wins over the form parameter. On first use the parameter is copied into
        // the cache, so later calls read the cached value.
        String cacheDimKeyValueMap = this.getPageCache().get(CACHE_DIMKEYVALUEMAP);
        Object customParam = this.getView().getFormShowParameter().getCustomParam(CACHE_DIMKEYVALUEMAP);
        if(cacheDimKeyValueMap != null){
            return SerializationUtils.deSerializeFromBase64(cacheDimKeyValueMap);
        }else if(customParam != null){
            this.getPageCache().put(CACHE_DIMKEYVALUEMAP, (String) customParam);
            return SerializationUtils.deSerializeFromBase64((String) customParam);
        }
        return new HashMap<>();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
        super.filterContainerSearchClick(filterContainerSearchClickArgs);
    }

    /**
     * Called by the filter panel's search, by refresh and on first load; each plain search starts
     * with the row cap in force.
     */
    public void search(SearchEvent event) {
        // 查询后默认不加载更多
        setNeedLoadMore(false);
        searchData(false);
    }

    /**
     * Invalid filters leave the grids untouched. Otherwise both grids and cached record data are
     * cleared before the summary rows are rebuilt.
     */
    private void searchData(Boolean isNeedLoadMore){
        // 根据维度信息获取主数据
        Map<String,List<String>> queryParam = getReportFilterApDimParams();
        // 判断获取的维度信息是否能准确查出主数据
        if (!isWholeDimInfo(queryParam)){
            return;
        }
        this.getModel().deleteEntryData(MIAN_ENTRYENTITY);
        this.getModel().deleteEntryData(BIZ_ENTRYENTITY);
        removeRelPageCache();
        initMainEntryData(queryParam, isNeedLoadMore);
    }

    private void removeRelPageCache(){
        this.getPageCache().remove(CACHE_ALL_ROWCONTROLRECORDS);
        this.getPageCache().remove(CACHE_RELBILL_CONTROLRECORDS);
    }

    /**
     * 判断维度信息是否能查出满足数据
     * @param queryParam
     * @return
     */
    private boolean isWholeDimInfo(Map<String,List<String>> queryParam){
        // Valid only when at least one dimension is present and every dimension has members. A
        // system dimension whose selection includes a member numbered like the dimension itself
        // (its root, such as Entity) is rejected with a tip. The panel is collapsed on success and
        // expanded on failure.
        boolean isWholeDimInfo = queryParam.size() != 0;
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()){
            List<String> value = entry.getValue();
            String dimNumber = entry.getKey();
            if (CollectionUtils.isEmpty(value)){
                isWholeDimInfo = false;
                break;
            }
            if (value.contains(dimNumber) && SysDimensionEnum.include(dimNumber, true)){
                this.getView().showTipNotification(ResManager.loadResFormat("维度“%1”不允许选择根节点。", "RelQueryExecuteRecordPlugin_30", "epm-eb-formplugin", new Object[]{entry.getKey()}));
                return false;
            }
        }
        if (!isWholeDimInfo){
            this.getView().showTipNotification(ResManager.loadKDString("请填写完整的维度筛选条件。", "RelQueryExecuteRecordPlugin_31", "epm-eb-formplugin", new Object[0]));
        }
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.setCollapse(isWholeDimInfo);
        return isWholeDimInfo;
    }

    /**
     * 获取维度成员数据
     * @return
     */
    private Map<String,List<String>> getReportFilterApDimParams(){
        // Reads each shown dimension's filter field. A multi-select yields the numbers of its base
        // data, a single select its number, and anything else an empty list. Every shown dimension
        // therefore appears, possibly with no members.
        Map<String,List<String>> queryInfo  = new HashMap<>(16);
        Set<String> dimNums = getShowDimensionNums();
        Map<String, String> customDimKeyMap = getCustomDimKeyMap();
        for (String dimNumber : dimNums){
            String controlKey = dimNumber.toLowerCase();
            if (!SysDimensionEnum.include(dimNumber,true)){
                controlKey = customDimKeyMap.get(dimNumber);
            }
            Object dimMemDy = this.getModel().getValue(controlKey);
            List<String> dimMemberNums = new ArrayList<>();
            if (dimMemDy instanceof DynamicObjectCollection){
                DynamicObjectCollection dimMembers = (DynamicObjectCollection) dimMemDy;
                dimMemberNums = dimMembers.stream().map(e -> e.getString("fbasedataid.number")).collect(Collectors.toList());
            }else if(dimMemDy instanceof DynamicObject){
                DynamicObject dimMembers = (DynamicObject) dimMemDy;
                dimMemberNums.add(dimMembers.getString("number"));
            }
            queryInfo.put(dimNumber,dimMemberNums);
        }
        return queryInfo;
    }

    /**
     * 计算单据行汇总信息
     * @param queryParam
     * @param controlMembers
     * @return
     */
    private List<RowDataEntity> getMainRowDataEntities(Map<String, List<String>> queryParam, List<Map<String, String>> controlMembers, Boolean isNeedLoadMore){
        // Queries OLAP cells and folds them into one entity per combination of members, leaving
        // out Version, DataType, AuditTrail and ChangeType. Each cell's value is assigned by its
        // change type and audit trail. Rows are then sorted, and the first grid page's member maps
        // go to the balance query.
        List<RowDataEntity> rowDataEntities = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewMap = getViewsMap(modelCacheHelper, getBizModelId());
        Set<String> initActualNums = getInitActualNumbers(modelCacheHelper, viewMap.get(SysDimensionEnum.ChangeType.getNumber()));
        String[] dimensionNums = modelCacheHelper.getDimensionNums(getDataSetId());
        boolean isExceedMaxLimit = false;
        boolean isExceedInitLimit = false;
        // 添加Version，DATA类型，AuditTrail，ChangeType参数
        addOtherParams(queryParam);
        // 查询OLAP数据
        List<BGCell> cells = getOlapData(queryParam);
        // 将其存入map
        Map<String,BigDecimal> memNumbersToValue = new HashMap<>(16);
        // 取出数据后将所有数据根据维度的成员将单元格整合
        for (BGCell cell : cells){
            // 获取成员信息
            Map<String, String> memberMap = cell.getMemberMap();
            Object value = cell.getValue();
            if (value == null){
                continue;
            }
            List<String> dimMemNums = new ArrayList<>(dimensionNums.length);
            for (String dimensionNum : dimensionNums){
                dimMemNums.add(memberMap.get(dimensionNum));
            }
            // 存放各个成员对应值
            memNumbersToValue.put(StringUtils.join(dimMemNums.toArray(),"_"), ConvertUtils.toDecimal(value));
        }
        // 生成汇总行集合
        // 以汇总行维度为key，一个新的结构体为value生成map
        Map<String,RowDataEntity> rowDimGroupKeysMap = new HashMap<>(16);
        for (BGCell cell : cells){
            Object value = cell.getValue();
            if (value == null){
                continue;
            }
            // 获取成员信息
            Map<String, String> memberMap = cell.getMemberMap();
            // 根据成员信息拼接key值
            String rowDimGroupKey = getRowDimGroupKey(dimensionNums, memberMap);
            // 取出dimensionNums所有字段对应的成员Map
            Map<String, String> srcMemberMap = new HashMap<>(16);
            List<String> srcMembers = new ArrayList<>(16);
            for(String srcDimNumber : dimensionNums){
                String srcMemberNumber = memberMap.get(srcDimNumber);
                srcMemberMap.put(srcDimNumber,srcMemberNumber);
                srcMembers.add(srcMemberNumber);
            }
            // 判断该汇总行键是否存在
            RowDataEntity rowDataEntity = rowDimGroupKeysMap.get(rowDimGroupKey);
            // Without load more, new combinations beyond 10,000 are skipped and the flag is set
            // for the load-more button. Past 100,000 they are skipped in every case, while
            // existing rows still collect values.
            if (rowDataEntity == null){
                // 当已存在行达到MAX_ROW_COUNT的时候，之后的新行都不需要计算
                if (rowDataEntities.size() >= MAX_ROW_COUNT && !isNeedLoadMore){
                    isExceedInitLimit = true;
                    setNeedLoadMore(true);
                    continue;
                }
                if (rowDataEntities.size() >= MAX_EXPORT_CONTROL_RECORD_ROW){
                    isExceedMaxLimit = true;
                    continue;
                }
                rowDataEntity = new RowDataEntity();
                rowDataEntities.add(rowDataEntity);
                rowDimGroupKeysMap.put(rowDimGroupKey, rowDataEntity);
                Map<String, String> baseSrcMemberMap = new HashMap<>(16);
                baseSrcMemberMap.putAll(srcMemberMap);
                rowDataEntity.setDimMemberValueMap(baseSrcMemberMap);
                // The four excluded dimensions take the first queried member each. Example: a
                // filter with no ChangeType was extended by addOtherParams to Occupation, Execute,
                // ActualChanges, so rows store Occupation.
                baseSrcMemberMap.put(SysDimensionEnum.Version.getNumber(), queryParam.get(SysDimensionEnum.Version.getNumber()).get(0));
                baseSrcMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParam.get(SysDimensionEnum.AuditTrail.getNumber()).get(0));
                baseSrcMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), queryParam.get(SysDimensionEnum.ChangeType.getNumber()).get(0));
                baseSrcMemberMap.put(SysDimensionEnum.DataType.getNumber(), queryParam.get(SysDimensionEnum.DataType.getNumber()).get(0));
            }
            BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(srcMembers.toArray(),"_"));
            if (bigDecimal == null){
                continue;
            }
            // Classification order matters: occupation, then execution, then initial actual, then
            // in-transit budget. Only the first match is stored. In-transit values are stored as
            // absolute values, so -200 becomes 200.
            boolean initActual = isInitActual(srcMemberMap, initActualNums);
            // 根据变动类型等维度成员判断数值类型并赋值
            if (isOccupyNumber(srcMemberMap)){
                // 预算占用数
                rowDataEntity.setOccupy(bigDecimal);
            }else if (isExcuteNumber(srcMemberMap)){
                // 预算执行数
                rowDataEntity.setExecute(bigDecimal);
            }else if (initActual){
                // 预算初始实际数
                rowDataEntity.setInitActual(bigDecimal);
            }else if(isBudOccupy(srcMemberMap)){
                // 预算在途预算，取绝对值
                rowDataEntity.setBudOccupy(bigDecimal.abs());
            }

            // 所有维度成员与汇总行一致且不是初始实际数时为预算数
            if(isBudget(rowDataEntity.getDimMemberValueMap(), srcMemberMap) && !initActual){
                // A cell whose members all equal the row's stored map, and that is not an initial
                // actual, also sets the budget amount.
                rowDataEntity.setBudget(ConvertUtils.toDecimal(value));
            }
        }
        // 汇总行排序
        sortMainDataEntities(rowDataEntities);
        if (rowDataEntities.size() > 0){
            // Only up to one page of rows is sent to the balance query; later pages are filled by
            // entryGridBindData.
            rowDataEntities.subList(0, Math.min(rowDataEntities.size(), getMainEntryMaxPageRow())).forEach(row -> controlMembers.add(row.getDimMemberValueMap()));
        }
        if(isExceedMaxLimit){
            this.getView().showTipNotification(ResManager.loadKDString("最多展示10万行数据。", "RelQueryExecuteRecordPlugin_36", "epm-eb-formplugin", new Object[0]));
        }
        if (isExceedInitLimit){
            this.getView().showTipNotification(ResManager.loadResFormat("过滤条件范围过大，仅显示【%1】行数据。", "RelQueryExecuteRecordPlugin_37", "epm-eb-formplugin", new Object[]{MAX_ROW_COUNT}));
        }
        return rowDataEntities;
    }
    /**
     * All ChangeType members returned under ActualChanges count as initial actual change types;
     * none returned gives an empty set.
     */
    private Set<String> getInitActualNumbers(IModelCacheHelper modelCacheHelper, Long viewId) {
        List<Member> cTMembers = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, "ActualChanges", RangeEnum.ALL.getIndex());
        if (CollectionUtils.isNotEmpty(cTMembers)){
            return cTMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    // 获取汇总行键
    private String getRowDimGroupKey(String[] dimensionNums, Map<String, String> memberMap){
        // Example: dimensions Entity, Account, Version, ChangeType with members E1, A1, ACTUAL,
        // Occupation give E1_A1.
        List<String> rowDimGroupKey = new ArrayList<>();
        for(String srcDimNumber : dimensionNums){
            if (SysDimensionEnum.Version.getNumber().equals(srcDimNumber)
                    || SysDimensionEnum.DataType.getNumber().equals(srcDimNumber)
                    || SysDimensionEnum.AuditTrail.getNumber().equals(srcDimNumber)
                    || SysDimensionEnum.ChangeType.getNumber().equals(srcDimNumber)){
                continue;
            }
            rowDimGroupKey.add(memberMap.get(srcDimNumber));
        }
        return String.join("_", rowDimGroupKey);
    }

    /**
     * List.sort is stable, so rows that compare equal keep the order in which their first cell
     * arrived.
     */
    private void sortMainDataEntities(List<RowDataEntity> rowDataEntities){
        Map<String, String> f7ControlDimNumber = getF7ControlDimNumber();
        // Rows compare member numbers in sortWayList order; when all are equal the result is 0.
        rowDataEntities.sort(new Comparator<RowDataEntity>() {
            @Override
            public int compare(RowDataEntity o1, RowDataEntity o2) {
                int seq = 0;
                Map<String, String> dimMemberValueMap1 = o1.getDimMemberValueMap();
                Map<String, String> dimMemberValueMap2 = o2.getDimMemberValueMap();
                for (String key : sortWayList) {
                    String dimNumber = f7ControlDimNumber.get(key);
                    if (dimNumber == null){
                        continue;
                    }
                    String dimMem1 = dimMemberValueMap1.get(dimNumber);
                    String dimMem2 = dimMemberValueMap2.get(dimNumber);
                    if (dimMem1.compareToIgnoreCase(dimMem2) != 0) {
                        seq = dimMem1.compareToIgnoreCase(dimMem2);
                        break;
                    }
                }
                return seq;
            }
        });
    }

    // 根据 单据变动类型、预算事项、数据类型、版本 判断该数据是否为占用数
    private boolean isOccupyNumber(Map<String, String> srcMemberMap){
        // A cell is occupation only with change type Occupation, audit trail EntityInput, data
        // type Actual and version ACTUAL.
        return "Occupation".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    private boolean isExcuteNumber(Map<String, String> srcMemberMap){
        // The same four-way test as occupation, but with change type Execute.
        return "Execute".equals(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    private boolean isInitActual(Map<String, String> srcMemberMap, Set<String> initActualNums) {
        // The change type may be any member collected under ActualChanges; the other three
        // dimensions must match the occupation test.
        return initActualNums.contains(srcMemberMap.get(SysDimensionEnum.ChangeType.getNumber()))
                && "EntityInput".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()))
                && "Actual".equals(srcMemberMap.get(SysDimensionEnum.DataType.getNumber()))
                && "ACTUAL".equals(srcMemberMap.get(SysDimensionEnum.Version.getNumber()));
    }

    //调整在途预算-特殊处理
    private boolean isBudOccupy(Map<String, String> srcMemberMap){
        // Only the audit trail decides in-transit budget; the other dimensions are not checked.
        return "BudgetOccupation".equals(srcMemberMap.get(SysDimensionEnum.AuditTrail.getNumber()));
    }

    //预算数
    private boolean isBudget(Map<String, String> dimMemberValueMap, Map<String, String> srcMemberMap){
        // Every entry of the row's stored map must equal the cell's member for that dimension.
        for (Map.Entry<String, String> entry : dimMemberValueMap.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            if (!srcMemberMap.get(key).equals(value)){
                return false;
            }
        }
        return true;
    }


    /**
     * 根据维度以及维度下对应的数据获取
     * @param dimensionNums
     * @param srcMemberMap
     * @param memNumbersToValue
     * @return
     */
    private BigDecimal getDataValue(String[] dimensionNums, Map<String, String> srcMemberMap, Map<String, BigDecimal> memNumbersToValue, AnalysePreColType colType){
        // 根据类型设置ChangeType和AuditTrail的值
        Map<String, String> memberParam = replaceMemberParam(srcMemberMap, colType);
        List<String> memNumbers = new ArrayList<>(16);
        for (String dimNum : dimensionNums){
            String memberNumber = memberParam.get(dimNum);
            memNumbers.add(memberNumber);
        }
        BigDecimal bigDecimal = memNumbersToValue.get(StringUtils.join(memNumbers.toArray(),"_"));
        return bigDecimal != null ? bigDecimal : new BigDecimal(0);
    }

    private Map<String, String> replaceMemberParam(Map<String, String> srcMemberParam, AnalysePreColType NumberType) {
        Map<String, String> targetMemberParam = new HashMap<>(16);
        targetMemberParam.putAll(srcMemberParam);
        switch (NumberType) {
            case OCCUPY:
                // 预算占用数
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case EXECUTE:
                // 预算执行数
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case INIT_ACTUAL:
                // 预算初始实际数
                targetMemberParam.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                targetMemberParam.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                targetMemberParam.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            case BUD_OCCUPY:
                // 预算在途预算
                targetMemberParam.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            default:
                break;
        }
        return targetMemberParam;
    }

    /**
     * 向联查数据表获取当前模型的数据
     * @param currentQueryParam:getReportFilterApDimParams()获取的维度信息
     * @return List<BGCell> 返回执行记录主表内容
     */
    private List<BGCell> getOlapData(Map<String, List<String>> currentQueryParam){
        // Builds the member set for every dataset dimension. Unfiltered dimensions get
        // InternalCompany's none member or the dimension root. Version, AuditTrail, ChangeType,
        // Currency and Metric are used as given. Others are expanded through getMember and reduced
        // to readable members.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        Map<String, Long> viewsByBusModel = getViewsMap(modelCacheHelper, bizModel);
        // 对查询条件进行处理
        Map<String,Set<String>> queryInfo  = new HashMap<>(16);
        List<Dimension> dimensionList = getModelCacheHelper().getDimensionList(getDataSetId());
        for (Dimension dimension : dimensionList){
            String dimNumber = dimension.getNumber();
            Long viewId = viewsByBusModel.get(dimNumber);
            // 未传入成员的维度，填充默认成员
            List<String> memNumbers = currentQueryParam.get(dimNumber);
            if(memNumbers == null){
                String defaultMember;
                // 内部公司取空成员，其余取根节点
                if(SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)){
                    defaultMember = dimension.getNoneNumber();
                }else{
                    Member rootMember = modelCacheHelper.getRootMember(dimNumber, viewId);
                    if (rootMember == null){
                        // A dimension without a root member cannot be defaulted, so the query
                        // stops with an error naming it.
                        log.info(String.format("dim:%s,view:%d",dimNumber,viewId));
                        throw new KDBizException(ResManager.loadResFormat("维度%1未查询到根成员，请检查。", "RelQueryExecuteRecordPlugin_47", "epm-eb-formplugin", new Object[]{dimNumber}));
                    }
                    defaultMember = rootMember.getNumber();
                }
                queryInfo.put(dimNumber, Collections.singleton(defaultMember));
                continue;
            }
            // 编码已知，不需要查询的维度
            if(notNeedFindLeafDim.contains(dimNumber)){
                queryInfo.put(dimNumber,new HashSet<>(memNumbers));
                continue;
            }
            // 根据所有成员编码查询所有叶子节点
            List<String> allLeafMemberNumbers = new ArrayList<>();
            memNumbers.forEach(memNumber ->{
                // 查询所有叶子节点
                List<Member> leafMembers = modelCacheHelper.getMember(dimNumber,viewId, memNumber, 90);
                if (CollectionUtils.isNotEmpty(leafMembers)) {
                    leafMembers.forEach(leafMember -> allLeafMemberNumbers.add(leafMember.getNumber()));
                }
            });
            // 获取叶子节点权限
            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModel, viewId, DimMembPermType.READ, true);
            if (permMembNumbers != null){
                allLeafMemberNumbers.retainAll(permMembNumbers);
            }
            if (CollectionUtils.isNotEmpty(allLeafMemberNumbers)){
                queryInfo.put(dimNumber,new HashSet<>(allLeafMemberNumbers));
            }
            // No readable members left means the OLAP query would miss the dimension, so it stops
            // with an error instead.
            if (allLeafMemberNumbers.isEmpty()){
                throw new KDBizException(ResManager.loadResFormat("“%1”维度缺少有效的明细维度成员读取权限。", "RelQueryExecuteRecordPlugin_32", "epm-eb-formplugin", new Object[]{dimension.getName()}));
            }
        }
        // 获取olap数据
        List<BGCell> cells = OlapCommService.getInstance().queryList(new QueryRequest(getModelId(), getDataSetId(), queryInfo));
        return cells;
    }

    /**
     * Appends the fixed members needed to classify values onto existing filter lists, or onto new
     * lists when absent. User selections stay first, which decides the members stored on each row.
     */
    private void addOtherParams(Map<String, List<String>> currentQueryParam){
        List<String> changeTypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.ChangeType.getNumber(), e -> new ArrayList<>());
        changeTypeParams.add("Occupation");
        changeTypeParams.add("Execute");
        changeTypeParams.add("ActualChanges");
        List<String> audittrialParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), e -> new ArrayList<>());
        audittrialParams.add("EntityInput");
        audittrialParams.add("BudgetOccupation");
        List<String> datatypeParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), e -> new ArrayList<>());
        datatypeParams.add("Actual");
        List<String> versionParams = currentQueryParam.computeIfAbsent(SysDimensionEnum.Version.getNumber(), e -> new ArrayList<>());
        versionParams.add("ACTUAL");
    }

    private void cacheDimKeyToMap(FormShowParameter formShowParameter, Map<String,Map<String,String>> dimKeyMap){
        formShowParameter.setCustomParam("dimKeyMap", SerializationUtils.toJsonString(dimKeyMap));
    }

    /**
     * The model cache helper is looked up by model id each time rather than held in a field.
     */
    private IModelCacheHelper getModelCacheHelper(){
        return ModelCacheContext.getOrCreate(getModelId());
    }

    // 是否需要加载更多数据
    private Boolean isNeedLoadMore(){
        // The flag is stored as 1 or 0 in the page cache so it survives between requests.
        return "1".equals(this.getPageCache().get(NEED_LOAD_MORE_DATA));
    }

    private void setNeedLoadMore(Boolean isNeedLoadMore){
        this.getPageCache().put(NEED_LOAD_MORE_DATA, isNeedLoadMore ? "1" : "0");
    }

    protected boolean isNeedCombineDetailRow() {
        return (boolean) this.getModel().getValue("isNeedCombineDetailRow");
    }

    /**
     * From a parent view, and unless the app is BGRP, the app is BG for new EB forms or parent
     * entities ending in _nbg, and BGM otherwise. Without a parent the inherited app id is
     * returned.
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = this.getView().getParentView();
        if(parentView!=null && !ApplicationTypeEnum.BGRP.getAppnum().equals(bizAppId)){
            String entityId = parentView.getEntityId();
            if(isNewEbForm() || entityId.endsWith("_nbg")){
                return ApplicationTypeEnum.BG.getAppnum();
            }
            return ApplicationTypeEnum.BGM.getAppnum();
        }
        return bizAppId;
    }

    /**
     * Delegates to the BGRP form of the message-center app lookup.
     */
    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    /**
     * Appends current to a semicolon list unless it is already present. Examples: (null, O1) gives
     * O1; (O1, O1) gives O1; (O1, O2) gives O1;O2; (O1;O2, O3) gives O1;O2;O3.
     */
    public String appendDiffMember(String source, String current){
        if(source == null){
            return current;
        }
        if(!source.contains(";")){
            if(source.equals(current)){
                return source;
            }else{
                return source + ";" + current;
            }
        }
        String[] split = source.split(";");
        for (String s : split) {
            if (s.equals(current)) {
                return source;
            }
        }
        return source + ";" + current;
    }

    /**
     * Only the exact string true in the isFromReport parameter counts as opened from a report.
     */
    private boolean isFromReport(){
        return "true".equals(getCustomFormParam("isFromReport"));
    }
}
