/*
 * Drives a budget data-analysis form. The user picks a model, business model and dataset, selects
 * dimension members, and the plugin fills the "entryentity" grid from one of three sources: the
 * OLAP cube (queryShrek), the business model's control-record table (queryControlData), or the
 * delete-operation log (queryOperationLog). Toolbar clicks arrive in itemClick; delete and
 * zero-clear first ask for confirmation and resume in confirmCallBack, then re-run the cube query.
 * Grid rows hold dimension cells as "name\r\nnumber", and user-defined dimensions go to columns
 * userdefined1, userdefined2, … in dataset dimension order; initEntry, the query methods,
 * getMemberKey and exportToFile all depend on that shared numbering. Log rows can be written back
 * to the cube with recoverData, and the grid can be exported to an Excel workbook.
 */
package kd.epm.eb.formplugin.dataanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.DeleteOlapDataLog;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据分析：通过数据集进行筛选
 */
public class BgDataAnalysePlugin extends BgBaseDataPlugin implements BeforeF7SelectListener
{

	private static final Log		log					= LogFactory.getLog(BgDataAnalysePlugin.class);
	/**
	 * Fallback row cap shared by the cube, control-record and log queries; it is passed together
	 * with 50000 when the DATA_ANALYSE_QUERY_MAXSIZE parameter is read.
	 */
	private static final int		MAX_ROW_SIZE		= 10000;
	/**
	 * Number of userdefinedN grid columns; initEntry hides every slot from 1 to this number that
	 * the chosen dataset does not use.
	 */
	private static final int		MAX_USER_DEFINED_SIZE = 20;
	/**
	 * Maps a system dimension number to the grid column key that displays it; filled once by the
	 * static block and then only read, by every instance.
	 */
	private static final Map<String, String> fieldIndexMap = new LinkedHashMap<>(); 
	
	 
 
    // 查询数据
    private static final String BTN_QUERY_DATA = "btnquerydata";
    /**
     * Toolbar key that lists control records; each of these keys is dispatched in itemClick.
     */
    private static final String BTN_QUERY_CONTROL_DATA = "btncontroldata";
    private static final String BTN_QUERY_REMOVE_LOG = "btnqueryoperlog";
    private static final String BTN_RECOVER = "btnrecover";
    private static final String BTN_EXPORT_FILE = "btnexportfile";
    /**
     * The delete and zero-clear keys also serve as confirmation callback ids, so confirmCallBack
     * can tell the two dialogs apart.
     */
    private static final String BTN_DELETE_DATA = "btncleardata";
    private static final String BTN_CLEAR_DATA = "btnsetzero";
    
    /**
     * Checkbox whose value hasAgg reads and hands to the cube reader as the aggregation flag.
     */
    private static final String CHK_AGG = "chkagg";

	static {
		// Fixed system dimensions get a named column here; user-defined dimensions are never in
		// this map and use the userdefinedN columns instead.
		fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
		fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
		fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
		fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
		fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
		fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
		fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
        fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        
        // The model id arrives as a custom show parameter; without it, or when it is 0, the form
        // stays empty and the model field stays editable.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");     
        if (modelId == null || modelId == 0L) {
            return;
        }

        // Sets the model before the business model and dataset defaults, which are chosen from it.
        getModel().setValue("model", modelId);

        DynamicObject model = getBizModel();

        setDefaultBusModel(model);
        // The business model is defaulted first because setDefaultDataset receives the result of
        // getBusModel().
        setDefaultDataset(model, getBusModel());
        
        DynamicObject dataset = getDataset();
        
        // 动态加载维度
        initEntry(model, dataset);
        loadDimension(model, dataset);
        
        // The count field is disabled and hidden when the form opens.
        this.getView().setEnable(Boolean.FALSE, new String[] { "datacount" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "datacount" });
        
        // Locks the model picker; any model change would clear both entries through
        // propertyChanged_model.
        getView().setEnable(false, "model");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 默认是禁用状态，点击过查询正在数据后才能操作
        this.getView().setEnable(false, new String[] {"btnsetzero", "btncleardata", "btnrecover"});
        
        // 默认隐藏 主键,
        this.getView().setVisible(false, new String[] {"table", "modifier", "modifytime", "occperiod" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Each toolbar key runs its action directly, except delete and zero-clear, which only open
        // a confirmation; the actual work for those two happens in confirmCallBack.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        case BTN_QUERY_DATA:
			queryData();
			break;
		case BTN_QUERY_CONTROL_DATA:
			queryControlData();
			break;
		case BTN_QUERY_REMOVE_LOG:
			queryOperationLog();
			break;
		case BTN_RECOVER:
			recoverData();
			break;
		case BTN_EXPORT_FILE:
			exportToFile();
			break;
		case BTN_DELETE_DATA:
			beforeRemoveData();
			break;
		case BTN_CLEAR_DATA:
			beforeClearData();
			break;
		default:
			break;
		}
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected void propertyChanged_model(PropertyChangedArgs event) {
        // 体系改变了，清空维度与成员
        getModel().deleteEntryData("dimensions");
        // Result rows were built from the old model's dimensions, so they are dropped together
        // with the dimension entry.
        getModel().deleteEntryData("entryentity");

        // A selected model picks its default business model; clearing the model also clears the
        // business model field.
        Object object = getPropertyChangedValue(event);
        if (object instanceof DynamicObject) {

            // 模型
            DynamicObject model = (DynamicObject) object;

            // 设置业务模型
            this.setDefaultBusModel(model);

        } else {
            getModel().setValue("busmodel", null);
        }
    }

    @Override
    protected void propertyChanged_busModel(PropertyChangedArgs event) {
        // 业务模型改变了，清空维度与成员
        getModel().deleteEntryData("dimensions");
        // Rows and member selections belong to the previous business model, so both entries are
        // emptied before the new dataset is defaulted.
        getModel().deleteEntryData("entryentity");

        Object object = getPropertyChangedValue(event);
        if (object instanceof DynamicObject) {

            // 模型
            DynamicObject model = getBizModel();

            // 设置数据集
            this.setDefaultDataset(model, (DynamicObject) object);

        } else {
            getModel().setValue("dataset", null);
        }
    }

    @Override
    protected void propertyChanged_dataset(PropertyChangedArgs event) {
    	// Reloads dimensions for the new dataset and re-heads the grid columns; unlike the model
    	// and business model handlers, existing result rows are not deleted here.
    	DynamicObject model = getBizModel();
        DynamicObject dataset = getDataset();
        
        // 动态加载维度
        loadDimension(model, dataset);
        initEntry(model, dataset);
    }

    public String getBizModelKey() {
		return "dataset";
    }
    
    public String getBizCtrlRangeKey() {
		return "busmodel";
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Only a Yes answer acts; the callback id is the button key that beforeRemoveData or
        // beforeClearData gave to ConfirmCallBackListener.
        if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            String callbackId = e.getCallBackId();

            switch (callbackId) {
            case BTN_DELETE_DATA: {
				removeData();
				break;
            }
            case BTN_CLEAR_DATA: {
            	clearData();
            	break;
            }
			default:
				break;
            }
        }
    }
    
    /**
     * Drops every result row; each query path calls it so rows from different sources never mix.
     */
    private void clearEntry() {
    	getModel().deleteEntryData("entryentity");
    }

    /**
     * Relabels and shows or hides the grid's dimension columns for the chosen dataset. Example:
     * dataset dimensions [Entity, Account, Region (user-defined), Period, Channel (user-defined)]
     * put Region's name on userdefined1 and Channel's on userdefined2, while userdefined3 through
     * userdefined20 are hidden.
     */
    private void initEntry (DynamicObject model, DynamicObject dataSet) {
        
        // Nothing is done until both a model and a dataset are chosen.
        if (model == null || dataSet == null) {
            return;
        }
        
        // 维度数组
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(model.getLong("id")));
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(Long.valueOf(dataSet.getLong("id")));
        
        if (dimensions != null) {
            // Starts at 1 so the n-th user-defined dimension lands in column userdefinedn, the
            // same numbering the query methods use when they fill rows.
            int index = 1;
            Set<String> cusColumns = new HashSet<>(8);
            Set<String> hideCusColumns = new HashSet<>(8);
            Dimension icDim = null;
            EntryGrid entry = (EntryGrid) getControl("entryentity");
            
            // Without the grid control no header is set, so every userdefined slot and the
            // internal company column end up hidden.
            if (entry != null) {
                for (Dimension dimension : dimensions) {
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        String dimKey = "userdefined" + index++;
                        cusColumns.add(dimKey);
                        entry.setColumnProperty(dimKey, "header", dimension.getName());
                    } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    	// Internal company has its own named column rather than a userdefined
                    	// slot; it is remembered only so that column's visibility follows the
                    	// dataset.
                    	icDim = dimension;    // 内部公司字段需要特殊处理
                    }
                }
            }
            
            // Any slot not claimed above is hidden, so headers left over from a previous dataset
            // never show.
            for (int i = 1; i <= MAX_USER_DEFINED_SIZE; i++) {
                String dimKey = "userdefined" + i;
                if (!cusColumns.contains(dimKey)) {
                    hideCusColumns.add(dimKey);
                }
            }
            
            this.getView().setVisible(icDim != null,new String[]{fieldIndexMap.get(SysDimensionEnum.InternalCompany.getNumber())});
            
            if (!cusColumns.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, cusColumns.toArray(new String[0]));
            }
            
            if (!hideCusColumns.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, hideCusColumns.toArray(new String[0]));
            }
        }
    }
    
    
    @Override
    protected void click_selectMembers() {
    	selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(), this.getDatasetId(),true,true);
    }

 

    /**
     * Reads cube points matching the selected members and rebuilds the grid from them. Each reader
     * row is read as the money measure at index 0, followed by one member number per dataset
     * dimension in dimNumbers order; the loop maps index i+1 to dimensions.get(i), so both lists
     * must come from the same dataset in the same order.
     */
    private void queryShrek() {
    	clearEntry();
		// Cube rows can be deleted or zero-cleared, so those buttons are enabled here; the table
		// and offset-period columns apply only to control records.
		this.getView().setEnable(Boolean.TRUE, new String[] { "btnsetzero", "btncleardata" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "table" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "occperiod" });
		
		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();
		
        // 数据集
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);    // 维度
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
        // Metric data-type index that marks date-valued metrics; it is used below to fill
        // dateMembers.
        String dateTypeEnum = DataTypeEnum.DATETP.getOIndex();
        Set<String> dateMembers = Sets.newHashSetWithExpectedSize(16);

        // Row cap read from the DATA_ANALYSE_QUERY_MAXSIZE parameter with MAX_ROW_SIZE and 50000
        // passed alongside the key; setTop applies it to the cube query.
        int maxRowSize = BgParamUtils.loadIntParam("DATA_ANALYSE_QUERY_MAXSIZE", MAX_ROW_SIZE, MAX_ROW_SIZE, 50000);
        
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dimNumbers);
		query.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// Null cells are excluded, so only points that hold a value come back.
		query.setExcludeNull(true);
		query.setTop(maxRowSize);
		// 添加追踪信息
		Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(query, shrekProperties);

        // 添加查询条件
        Map<String, Set<String>> members = this.getMemberNums();
        // A dimension with an empty member set adds no filter and matches every member; with no
        // selection at all, the query is limited only by the row cap.
        if (members != null) {
			members.entrySet().forEach(p -> {
				if (!p.getValue().isEmpty()) {
					query.addFilter(p.getKey(), p.getValue().toArray(new String[0]));
				}
			});
        }
        
        // Collects metric numbers whose data type is the date type, so their values can get a
        // readable date appended in the row loop.
        Dimension metricDim = cacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        for (Member member : metricDim.getAllMembers()) {
            if (StringUtils.equals(member.getDatatype(), dateTypeEnum)) {
                dateMembers.add(member.getNumber());
            }
        }
        
        List<Object[]> allValues = Lists.newArrayListWithExpectedSize(maxRowSize);
        // 查询数据
        Boolean hasUserDefined = Boolean.FALSE;
        // Caches, per dimension number, whether the dimension is user-defined, so the check runs
        // once per dimension rather than once per cell.
        Map<String, Boolean> userDefinedMap = Maps.newHashMapWithExpectedSize(MAX_USER_DEFINED_SIZE);
        LogStats stats = new LogStats("budget-data-log : ");
        // The reader is closed by try-with-resources even if reading throws; aggregation follows
        // the chkagg checkbox.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, hasAgg(), stats)) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                // Rows whose measure is null are skipped.
                if (values != null && values[0] != null) {
                	allValues.add(values);
                }
            }
        }
        
        // With no data the grid stays empty, because clearEntry ran at the start.
        if (allValues.isEmpty()) {
        	return;
        }

        getModel().getDataEntity(true);
		getModel().beginInit();
        
        // All rows are created in one call up front, so rowIndex here is also the index into
        // allValues.
        getModel().batchCreateNewEntryRow("entryentity", allValues.size());
        int rowCount = allValues.size();
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
        	Object[] values = allValues.get(rowIndex);
            // Restarts at 1 for each row, so user-defined dimensions fill userdefined1,
            // userdefined2, … in dataset order, matching the headers set by initEntry.
            int userDefined = 1;
            DynamicObject object = getModel().getEntryRowEntity("entryentity", rowIndex);
            // Cube rows have no record id, modifier or time; the table cell marks the row's source
            // as the cube.
            object.set("id", null);
            object.set("table", "shrek");
            object.set("value", values[0]);
            object.set("modifier", null);
            object.set("modifytime", null);
            int in = dimensions.size();
            for (int i = 0; i < in; i++) {
                Dimension dimension = dimensions.get(i);
                hasUserDefined = userDefinedMap.get(dimension.getNumber());
                if (hasUserDefined == null) {
                    hasUserDefined = BgDimensionServiceHelper.hasUserDefinedDimension(dimension);
                    userDefinedMap.put(dimension.getNumber(), hasUserDefined);
                }

                String showColumn;
                if (hasUserDefined) {
                    showColumn = "userdefined" + userDefined++;
                } else {
                    showColumn = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
                }

                // 需要走缓存，从视图中取成员
                Member member = getMemberByViewGroup(cacheHelper,datasetId, dimension.getNumber(), (String)values[i + 1]);

                if (member != null) {
                    object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
                    
                    // 日期类型的指标，追加日期显示
                    if (values[0] instanceof String &&
                            dateMembers.contains(member.getNumber()) &&
                            StringUtils.equals("Metric", dimension.getNumber())) {

                    	// Example: a date metric whose string value parses to a date is shown as
                    	// the raw string, a line break, then the formatted date; a value that
                    	// fails to parse keeps only the raw string, because the catch leaves it
                    	// unchanged.
                    	try {
							Date date = ConvertUtils.from((String) values[0]);
							if (date != null) {
								object.set("value", values[0] + "\r\n" + ConvertUtils.toDateString(date));
							}
						} catch (Throwable e) {
						}
                    }
                } else {
                    object.set(showColumn, values[i + 1]);
                }
            }
        }
        
        getModel().endInit();
        this.getView().updateView("entryentity");
    }
    
    /**
     * 从视图分组中获取成员
     */
    private Member getMemberByViewGroup(IModelCacheHelper cacheHelper, Long dataset, String dimNumber, String memberNum) {
        // Views come from the view groups bound to this dataset and dimension. With none, the
        // member is looked up without a view; otherwise each view is tried in list order, the
        // first hit wins, and the result is null when no view knows the number.
        List<Long > views = cacheHelper.getViewGroupViewsByDataSetAndDimNumber(dataset, dimNumber);
        
        if (CollectionUtils.isEmpty(views)) {
            return cacheHelper.getMember(dimNumber, null, memberNum);
        }
        
        for (Long viewId : views) {
            Member member = cacheHelper.getMember(dimNumber, viewId, memberNum);
            if (member != null) {
                return member;
            }
        }
        return null;
    }
    
    /**
     * Checks that the model, the business model and, if requested, the dataset are chosen. The
     * model-manager check runs after verifyModel but before its result is used, so a non-manager
     * always gets the permission tip and false, whatever the other checks return.
     */
    protected boolean verify(boolean verifyDataset) {
        boolean re = verifyModel();
        if (!MemberPermHelper.isModelManager(getModelId())) {
            getView().showTipNotification(ResManager.loadKDString("非体系管理员，无权限操作。",
                    "RoleManagementListPlugin_0", "epm-eb-formplugin"));
            return false;
        }

        if (re) {
            re = verifyBusModel();
        }

        // queryControlData passes false because a control query can run without a dataset; a
        // dataset, when present, only narrows the accounts there.
        if (re && verifyDataset) {
            re = verifyDataset();
        }

        return re;
    }

    /**
     * Full check including the dataset; every action except the control-record query uses it.
     */
    protected boolean verify() {
        return this.verify(true);
    }

    /**
     * Entry point for the cube query; removeData and clearData also call it to show the state
     * after they run.
     */
    public void queryData() {
        if (!this.verify()) {
            return;
        }
        // 默认不显示修改人修改时间
        this.getView().setVisible(Boolean.FALSE, new String[] { "modifier", "modifytime" });
        
        // 进行了过滤后，恢复功能屏蔽掉
        getView().setEnable(Boolean.FALSE, new String[] { "btnrecover" });
        
        // Any failure, including one from the cube reader, is logged and shown with the request
        // trace id and message rather than thrown, together with advice to narrow the query.
        try {
        	this.queryShrek();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showErrorNotification(
            		ResManager.loadResFormat("查询异常，尝试缩小查询范围。异常信息：%1，%2。", "BgDataAnalysePlugin_32", "epm-eb-formplugin", RequestContext.get().getTraceId(), e.getMessage()));
        }
    }

    /**
     * Lists records from the business model's control-record table that match the selected
     * members, showing table, business number and id, amount, creator and creation time. Only
     * dimensions configured as control dimensions on the business model act as filters and as
     * displayed columns.
     */
    public void queryControlData() {
    	// The grid is cleared before validation, so a failed check still leaves it empty.
    	this.clearEntry();
        if (!this.verify(false)) {
            return;
        }
        // Control records cannot be deleted or zero-cleared from this view, so those buttons are
        // disabled and the table column is shown.
        this.getView().setEnable(Boolean.FALSE, new String[] { "btnsetzero", "btncleardata" });
        this.getView().setVisible(Boolean.TRUE, new String[] { "table" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "occperiod", "modifier", "modifytime" });

        // 业务模型和数据集
        DynamicObject bizModel = this.getBizModel();
        Long busModelId = this.getBusModelId();
        Long datasetId = this.getDatasetId();
        
        QFBuilder builder = new QFBuilder();
        long modelId = bizModel.getLong("id");
        // Control dimensions are configured per pair of model and business model.
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", busModelId));

        // 获取选择的控制维度
        DynamicObject ctrlDim = BusinessDataServiceHelper.loadSingle("eb_bgmcontroldimension", "id, entryentity.id, entryentity.dimensionid", builder.toArrays());
        if (ctrlDim == null) {
            String tipMessage =  ResManager.loadKDString("业务模型没有设置控制维度。", "BgDataAnalysePlugin_14", "epm-eb-formplugin");
            // New-style models word the missing-setting message in terms of the model rather than
            // the business model.
            if(NewEbAppUtil.isNewEbModel(modelId)) {
            	tipMessage =  ResManager.loadKDString("当前体系没有设置控制维度。", "BgDataAnalysePlugin_31", "epm-eb-formplugin");
            }
            getView().showTipNotification(tipMessage);
            return;
        }
        // 检查是否选择了维度
        Map<String, Set<String>> members = this.getMemberNums();
        if (members.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择查询控制记录的维度成员。", "BgDataAnalysePlugin_13", "epm-eb-formplugin"));
            return;
        }

        // 加载模型资源
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(this.getModelId());
        List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);    // 维度
        Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap();
        Map<Long, Dimension> dimensionIdMap = cacheHelper.getDimensionMapById();

        // 收集业务模型上选择的控制维度
        Set<String> ctrlDims = Sets.newLinkedHashSet();
        for (DynamicObject entry : ctrlDim.getDynamicObjectCollection("entryentity")) {
            // Converts each configured dimension id to its number and keeps the configuration
            // order.
            ctrlDims.add(dimensionIdMap.get(entry.getLong("dimensionid")).getNumber());
        }

        // 检查维度成员是否存在，没有选择任何值对表（记录表）可能会查询全量数据，风险太大
        boolean hasMember = false;
        // At least one selected member set must fall on a control dimension; selections on other
        // dimensions never filter the record table.
        for (String dimNumber : ctrlDims) {
            if (members.containsKey(dimNumber)) {
                hasMember = true;
                break;
            }
        }
        if (!hasMember) {
            getView().showTipNotification(ResManager.loadKDString("请选择查询控制记录的维度成员。", "BgDataAnalysePlugin_13", "epm-eb-formplugin"));
            return;
        }

        // Same row-cap parameter as the cube query, applied here through select top.
        int maxRowSize = BgParamUtils.loadIntParam("DATA_ANALYSE_QUERY_MAXSIZE", MAX_ROW_SIZE, MAX_ROW_SIZE, 50000);
        SqlBuilder sql = new SqlBuilder();
        // Fixed record columns; the later row reads of fid, famount, fcreatorid, fcreatetime,
        // foccperiodid, fbiznumber, fbizid and frefbizid depend on this list.
        sql.append("select top " + maxRowSize
                + " fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid,"
                + " forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid,"
                + " fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid,"
                + " famount, fcreatetime, fcreatorid, frefbizid",
                new Object[0]);
        
        // 拼接自定义维度字段
        for (Dimension dimension : dimensions) {
            // Extra columns are added only for control dimensions that are user-defined or
            // internal company; the other dimensions already have fixed columns in the list above.
            if (ctrlDims.contains(dimension.getNumber())
                    && (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
                            || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))) {

                String field;
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    // 判断是否选中了自定义维度
                    if (!ctrlDims.contains(dimension.getNumber())) {
                        continue;
                    }

                    // User-defined dimensions store their member id in a field derived from the
                    // dimension, while internal company takes its field from the record-field map.
                    field = BgControlUtils.getUserDefinedIdField(dimension);

                } else {
                    field = BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                }
                sql.append(", ", new Object[0]).append(field, new Object[0]);
            }
        }

        // The record table name is derived from the model and the business model; when that table
        // does not exist, the method returns with an empty grid and no message.
        String table = BgControlUtils.getBgControlRecordTable(bizModel.getLong("id"), busModelId);
        if (!SqlBatchUtils.hasTable(BgBaseConstant.epm, table)) {
            return;
        }

        BgControlRecordUtils.checkExistOccPeriodByRecord(table);

        sql.append(" from ", new Object[0]).append(table, new Object[0]);

        // hasWhere outlives the member loop so the dataset condition below knows whether to open
        // with where or with and.
        boolean hasWhere = false;
        // 拼接查询条件
        if (!members.isEmpty()) {
            // appAnd records whether a condition has already been written, so and goes only
            // between conditions.
            boolean appAnd = false;
            for (Map.Entry<String, Set<String>> dimMember : members.entrySet()) {
                Dimension _dimension = dimensionMap.get(dimMember.getKey());
               
                // Selected numbers become member ids, resolved through the business model's view
                // groups, except for dimensions in View.NoViewDimNums, which are resolved without
                // views.
                List<Long> views = View.NoViewDimNums.contains(dimMember.getKey()) ? null : cacheHelper.getViewGroupViewsByBusModelAndDimNumber(busModelId, _dimension.getNumber());
                List<Member> _members = cacheHelper.getMembersByViews(_dimension, views, dimMember.getValue());
                
                if (ctrlDims.contains(_dimension.getNumber())) {
                    String field;
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
                        // 判断是否选中了自定义维度
                        if (!ctrlDims.contains(_dimension.getNumber())) {
                            continue;
                        }
                        field = BgControlUtils.getUserDefinedIdField(_dimension);
                    } else {
                        field = BgControlRecordUtils.getBgMdRecordFields().get(_dimension.getNumber());
                    }

                    // A dimension whose selected numbers resolve to no members adds no condition,
                    // so it does not restrict the query.
                    if (_members != null && !_members.isEmpty()) {
                        if (!hasWhere) {
                            sql.append(" where ", new Object[0]);
                            hasWhere = true;
                        }
                        if (appAnd) {
                            sql.append(" and ", new Object[0]);
                        } else {
                            appAnd = true;
                        }
                        // Filters by member id; for example, two selected entities add one in
                        // condition over their two ids on that dimension's record field.
                        sql.appendIn(field, _members.stream().map(BaseCache::getId).collect(Collectors.toList()));
                    }
                }
            }
        }
        
        // When no accounts are picked, only accounts structured under the chosen dataset are kept;
        // the dataset id is bound as a parameter, not concatenated.
        if (IDUtils.isNotNull(datasetId) && !members.containsKey(SysDimensionEnum.Account.getNumber())) {
        	// 按数据集过滤科目
            sql.append(hasWhere ? " and " : " where ", new Object[0]);
            sql.append(" faccountid in (select fid from t_eb_structofaccount where fdataset = ?)", new Object[]{datasetId});
        }

        // The data set is closed by try-with-resources; any error, including a failing SQL, ends
        // in a log entry and a tip showing its message.
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                int rowIndex = 0;
                StringBuilder str = new StringBuilder();

				getModel().getDataEntity(true);
				getModel().beginInit();

				// endInit sits in finally so the model leaves init mode even when building a row
				// fails.
				try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    int userDefined = 1;
                    rowIndex = getModel().createNewEntryRow("entryentity");
                    DynamicObject object = getModel().getEntryRowEntity("entryentity", rowIndex);

                    // The builder is reused per row; the table cell holds the table name, then
                    // bizNumber= and bizId= on separate lines, with a refbizid= line added only
                    // when the record has a related document id.
                    str.setLength(0);
                    str.append(table).append(',').append("\r\n");
                    str.append("bizNumber=").append(row.getString("fbiznumber")).append(',').append("\r\n");
                    str.append("bizId=").append(row.getString("fbizid"));
                    // 关联单据id
                    if (StringUtils.isNotEmpty(row.getString("frefbizid"))) {
                    	str.append("\r\n").append("refbizid=").append(row.getString("frefbizid"));
                    }

                    object.set("id", row.getLong("fid"));
                    object.set("table", str.toString());
                    // stripTrailingZeros followed by toPlainString drops padding without
                    // scientific notation: 100.00 shows as 100 and 12.500 as 12.5.
                    object.set("value", row.getBigDecimal("famount").stripTrailingZeros().toPlainString());
                    // modifier receives the creator id and modifytime the creation time, although
                    // both columns are hidden in this view.
                    object.set("modifier", row.getLong("fcreatorid"));
                    object.set("modifytime", row.getTimestamp("fcreatetime"));

                    // 显示成员信息
                    Long occPeriodId = row.getLong("foccperiodid");
                    for (Dimension dimension : dimensions) {
                        if (ctrlDims.contains(dimension.getNumber())) {
                            String column;
                            String showColumn;
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                column = BgControlUtils.getUserDefinedIdField(dimension);
                                showColumn = "userdefined" + userDefined++;
                            } else {
                                column = BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
                                showColumn = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
                            }

                            // The id is resolved against any view of the business model; an
                            // unresolved id leaves the cell blank.
                            Member _member = cacheHelper.getMemberByAnyView(busModelId, dimension.getNumber(), row.getLong(column));
                            if (_member != null) {
                                object.set(showColumn, _member.getName() + "\r\n" + _member.getNumber());
                            }

                            // On a period dimension, a non-zero offset period fills the occperiod
                            // cell and reveals that column; the column stays hidden when no row
                            // has one.
                            if ((SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
                                && occPeriodId != null && occPeriodId != 0) {
                                // 如果是期间维度，尝试获取冲减期间
                                _member = cacheHelper.getMember(dimension.getNumber(), null, occPeriodId);
                                if (_member != null) {
                                    object.set("occperiod", _member.getName() + "\r\n" + _member.getNumber());
                                    this.getView().setVisible(Boolean.TRUE, new String[] { "occperiod" });
                                }
                            }
                        } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            // 非控制维度的自定义维度也占用一列
                            userDefined++;
                        }
                    }
                }

				} finally {
					getModel().endInit();
				}
                this.getView().updateView("entryentity");
            }
        } catch (Exception ex) {
            log.error("query-control-data-error:", ex);
            this.getView().showTipNotification(ex.getMessage());
        }
    }
  
    /**
     * Deletion needs at least one selected member, and Version must be among the selections,
     * before the confirmation opens; a Yes answer reaches removeData through confirmCallBack.
     */
    public void beforeRemoveData() {
        // 获取要查询的成员
        Map<String, Set<String>> dimMembers = this.getMemberNums();
        if (dimMembers == null || dimMembers.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要处理的维度成员范围，至少需要一个维度成员。", "BgDataAnalysePlugin_23", "epm-eb-formplugin"));
            return;
        }
        
        if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。", "BgDataAnalysePlugin_24", "epm-eb-formplugin"));
            return;
        }

        ConfirmCallBackListener callBack = new ConfirmCallBackListener(BgDataAnalysePlugin.BTN_DELETE_DATA, this);
        this.getView().showConfirm(ResManager.loadKDString("删除选择的维度成员范围，关联的数据将无法恢复，确认删除？", "BgDataAnalysePlugin_9", "epm-eb-formplugin"),
                MessageBoxOptions.YesNo, callBack);
    }

    /**
     * Re-validates the form, passes true to processShrekData, then re-runs queryData so the grid
     * shows the current cube state.
     */
    public void removeData() {
        // 验证信息
        if (!this.verify()) {
            return;
        }
        
        this.processShrekData(true);
        
        // 重新查询数据
        this.queryData();
    }
    
    /**
     * Same member and Version preconditions as deletion; the different callback id makes
     * confirmCallBack call clearData instead.
     */
    public void beforeClearData() {
        // 获取要查询的成员
        Map<String, Set<String>> dimMembers = this.getMemberNums();
        if (dimMembers == null || dimMembers.isEmpty()) {
        	this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要处理的维度成员范围，至少需要一个维度成员。", "BgDataAnalysePlugin_23", "epm-eb-formplugin"));
            return;
        }
        
        if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的版本。", "BgDataAnalysePlugin_24", "epm-eb-formplugin"));
            return;
        }

        ConfirmCallBackListener callBack = new ConfirmCallBackListener(BgDataAnalysePlugin.BTN_CLEAR_DATA, this);
        this.getView().showConfirm(ResManager.loadKDString("若将当前所选数据的数值清除，则数值不可恢复，确认清除所选维度成员范围关联的数据？", "BgDataAnalysePlugin_11", "epm-eb-formplugin"),
                MessageBoxOptions.YesNo, callBack);
    }
    
    /**
     * Hides the modifier columns, passes false to processShrekData, then refreshes the grid with
     * queryData.
     */
    public void clearData() {
        if (!this.verify()) {
            return;
        }

        // 默认不显示修改人修改时间
        this.getView().setVisible(Boolean.FALSE, new String[] { "modifier", "modifytime" });
        
        this.processShrekData(false);
        
        // 重新查询数据
        this.queryData();
    }

	protected void processShrekData(boolean isClear) {}

	/**
	 * Builds a member key from one grid row by reading each dimension's cell in the same column
	 * order used to fill the grid, appending short number, @, member number and ! per dimension.
	 * Example: cells "Head Office\r\nE01" and "Sales\r\n6001" on dimensions with short numbers E
	 * and A give "E@E01!A@6001!". Any null argument returns null; empty cells and cells with no
	 * second line are left out.
	 */
	protected String getMemberKey(DynamicObject object, IModelCacheHelper modelCacheHelper, List<Dimension> dimensions) {
		if (object == null || modelCacheHelper == null || dimensions == null) {
			return null;
		}

        int userDefined = 1;
        StringBuilder str = new StringBuilder();

        for (Dimension dimension : dimensions) {
            String column;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                column = "userdefined" + userDefined++;
            } else {
                column = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
            }

            String tmpStr = object.getString(column);
            if (StringUtils.isNotEmpty(tmpStr)) {
                String[] tmpStrs = tmpStr.split("\r\n");
                if (tmpStrs.length > 1) {
                    str.append(dimension.getShortNumber()).append('@').append(tmpStrs[1]).append('!');
                }
            }
        }

        return str.toString();
    }

    /**
     * 导出文件
     */
	protected void exportToFile() {
		// Exports the rows already in the grid, so a query must have run first; nothing is re-read
		// from the data sources.
		if (!this.verify()) {
			return;
		}

		DynamicObjectCollection objs = this.getModel().getEntryEntity("entryentity");
		if (objs == null || objs.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("数据集未找到数据，无法导出数据。", "BgDataAnalysePlugin_12", "epm-eb-formplugin"));
			return;
		}

		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();

		int userDefined = 1;
		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId); // 维度
		Map<String, String> dimName = new HashMap<>(dimensions.size());

		// Columns eligible for export, kept in insertion order; the grid's field order decides the
		// sheet's column order later.
		Set<String> columns = Sets.newLinkedHashSet();
		columns.add("table");
		columns.add("value");
		
		// Modifier and modify time are exported only when the cube service is not started.
		if (!ShrekOlapServiceHelper.isStartShrek()) {
			columns.add("modifier");
			columns.add("modifytime");
		}

		// 判断冲减期间是否显示
		boolean hasOccPeriod = false;
		// One row with a non-empty offset period is enough to export that column.
		int in = objs.size();
		for (int i = 0; i < in; i++) {
			DynamicObject obj = objs.get(i);
			if (obj.containsProperty("occperiod") && !StringUtils.isEmpty(obj.getString("occperiod"))) {
				hasOccPeriod = true;
			}
		}

		// Dimension columns follow the grid's userdefinedN numbering; dimName maps each column to
		// its dimension's display name, and that entry is what marks it as a two-cell dimension
		// column in the header.
		for (Dimension dimension : dimensions) {
			String column;
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				column = "userdefined" + userDefined++;
				dimName.put(column.toLowerCase(), dimension.getName());
			} else {
				if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
					column = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
					dimName.put(column, dimension.getName());
				} else {
					column = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
					dimName.put(column.toLowerCase(), dimension.getName());
				}
			}
			columns.add(column);

			if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				if (hasOccPeriod) {
					columns.add("occperiod");
					dimName.put("occperiod", ResManager.loadKDString("冲减期间", "BgDataAnalysePlugin_30", "epm-eb-formplugin"));
				}
			}
		}

		XSSFWorkbook book = new XSSFWorkbook();
		XSSFSheet sheet = book.createSheet();

		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
		List<String> fields = new ArrayList<>(fieldEdits.size());

		// Header row: a dimension column becomes two cells, code then name; table becomes a
		// data-table cell plus a primary-key cell; every other column gets one cell. Each cell
		// created here pairs with one entry in fields, so index j in fields equals the sheet
		// column index.
		XSSFRow row = sheet.createRow(0);
		int jn = fieldEdits.size();
		int index = 0;
		for (int j = 0; j < jn; j++) {
			String column = fieldEdits.get(j).getProperty().getName();
			if (!columns.contains(column)) {
				continue;
			}

			if (dimName.containsKey(column)) {
				XSSFCell cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadResFormat("%1编码", "BgDataAnalysePlugin_27", "epm-eb-formplugin", dimName.get(column)));
				fields.add(column);

				cell = row.createCell(index++);
				cell.setCellValue(ResManager.loadResFormat("%1名称", "BgDataAnalysePlugin_28", "epm-eb-formplugin", dimName.get(column)));
				fields.add(column + "number");
			} else {
				if ("value".equals(column)) {
					XSSFCell cell = row.createCell(index++);
					cell.setCellValue(ResManager.loadKDString("数值", "BgDataAnalysePlugin_20", "epm-eb-formplugin"));
					fields.add(column);
				} else if ("table".equals(column)) {
					XSSFCell cell = row.createCell(index++);
					cell.setCellValue(ResManager.loadKDString("数据表", "BgDataAnalysePlugin_21", "epm-eb-formplugin"));
					fields.add(column);
					
					cell = row.createCell(index++);
					cell.setCellValue(ResManager.loadKDString("主键", "BgDataAnalysePlugin_22", "epm-eb-formplugin"));
					fields.add("id");
				} else {
					XSSFCell cell = row.createCell(index++);
					cell.setCellValue(column);
					fields.add(column);
				}
			}
		}

		in = objs.size();
		for (int i = 0; i < in; i++) {
			DynamicObject obj = objs.get(i);

			row = sheet.createRow(i + 1);
			jn = fields.size();
			for (int j = 0; j < jn; j++) {
				String field = fields.get(j);
				String value;
				// A dimension cell holds name\r\nnumber: the plain column key takes the part after
				// the break for the code header, and the key with the number suffix takes the part
				// before it for the name header. Example: "Head Office\r\nE01" exports E01 and
				// then Head Office.
				if (dimName.containsKey(field)) {
					value = (String) DataType.convertValue(DataType.StringType, obj.get(field));
					if (StringUtils.isNotEmpty(value) && value.contains("\r\n")) {
						String[] parts = value.split("\r\n", 2);
						value = parts[1];
					}
				} else if (field.endsWith("number")) {
					// 6 is the length of the "number" suffix, so this recovers the dimension
					// column key.
					String substring = field.substring(0, field.length() - 6);
					if (dimName.containsKey(substring)) {
						value = (String) DataType.convertValue(DataType.StringType, obj.get(substring));
						if (StringUtils.isNotEmpty(value) && value.contains("\r\n")) {
							String[] parts = value.split("\r\n", 2);
							value = parts[0];
						}
					} else {
						value = (String) DataType.convertValue(DataType.StringType, obj.get(field));
					}
				} else {
					value = (String) DataType.convertValue(DataType.StringType, obj.get(field));
				}

				XSSFCell cell = row.createCell(j);
				cell.setCellValue((String)DataType.convertValue(DataType.StringType, value));
			}
		}

		try {
			// Writes the workbook through POIUtils and, when a URL comes back, tells the client to
			// download it; any failure is rethrown as a business exception carrying its message.
			String url = POIUtils.writeFile(book, ResManager.loadKDString("数据导出", "BgDataAnalysePlugin_19", "epm-eb-formplugin"));
			if (StringUtils.isNotEmpty(url)) {
				this.getView().getService(IClientViewProxy.class).addAction("download", url);
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}


    /**
     * 获得删除日志
     */
	@SuppressWarnings("resource")
	protected void queryOperationLog() {
		// Lists delete-log rows for the model, newest first, capped by the shared row-cap
		// parameter. The recover button is enabled because these rows carry the deleted point's
		// member key, which recoverData reads back from the table cell.
		if (!this.verify()) {
			return;
		}
		this.clearEntry();

		this.getView().setVisible(Boolean.TRUE, new String[] { "modifier", "modifytime" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "table", "occperiod" });
		this.getView().setEnable(Boolean.TRUE, new String[] { "btnrecover" });

		Long modelId = this.getModelId();
		Long datasetId = this.getDatasetId();

		String logTable = DeleteOlapDataLog.getInstance().getLogTable(modelId);
		// No log table means nothing has been logged for this model; the grid stays empty.
		if (!SqlBatchUtils.hasTable(logTable)) {
			return;
		}

		int maxRowSize = BgParamUtils.loadIntParam("DATA_ANALYSE_QUERY_MAXSIZE", MAX_ROW_SIZE, MAX_ROW_SIZE, 50000);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select top " + maxRowSize + " fid, fmodifytime, fmodifierid, forgunitid, faccountid, fvalue, fdata, ftype from ", new Object[0]);
		// where 1=1 lets every filter below begin with and.
		sql.append(logTable, new Object[0]).append(" where 1=1 ", new Object[0]);

		// Selected member ids by dimension; only Entity and Account filter the log, and other
		// selections are ignored here.
		Map<String, Set<Long>> members = this.getMembers();
		if (!members.isEmpty()) {
			Set<Long> orgUnitIds = members.get(SysDimensionEnum.Entity.getNumber());
			if (orgUnitIds != null && !orgUnitIds.isEmpty()) {
				sql.append(" and ", new Object[0]).appendIn("forgunitid",new ArrayList<>(orgUnitIds));
			}

			Set<Long> accountIds = members.get(SysDimensionEnum.Account.getNumber());
			if (accountIds != null && !accountIds.isEmpty()) {
				sql.append(" and ", new Object[0]).appendIn("faccountid",new ArrayList<>(accountIds));
			} else {
				sql.append(" and faccountid in (select fid from t_eb_structofaccount where fdataset = ?)", new Object[]{datasetId});
			}
		}

		sql.append("order by fmodifytime desc", new Object[0]);

		IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> allDims = cacheHelper.getDimensionList();
		// Keyed by short number because the ! format stored in fdata names dimensions by short
		// number.
		Map<String, Dimension> dimMap = Maps.newHashMapWithExpectedSize(allDims.size());
		for (Dimension dimension : allDims) {
			dimMap.put(dimension.getShortNumber(), dimension);
		}

		// View ids per dimension number for this dataset, used when resolving the member numbers
		// read from the log.
		Map<String, Long> viewIds = cacheHelper.getViewsByDataSet(datasetId);
		getModel().getDataEntity(true);
		getModel().beginInit();
		// Here beginInit runs before the data set opens, and endInit sits in finally around the
		// whole read.
		try (DataSet ds = DB.queryDataSet("queryDataOperLog", BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				int userDefined = 1;

				int rowIndex = getModel().createNewEntryRow("entryentity");
				DynamicObject object = getModel().getEntryRowEntity("entryentity", rowIndex);
				object.set("id", row.getLong("fid"));
				// The raw fdata string goes into the table cell; recoverData parses it back from
				// there, even though the column is hidden in this view.
				object.set("table", row.getString("fdata"));
				object.set("value", row.getBigDecimal("fvalue").stripTrailingZeros().toPlainString());
				// Shows the user's name rather than the id, cached per plugin instance in userMap.
				object.set("modifier", this.getUserName(row.getLong("fmodifierid")));
				object.set("modifytime", row.getTimestamp("fmodifytime"));

				// 核心维度，这里特殊处理
				Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewIds.get("Entity"), row.getLong("forgunitid"));
				if (member != null) {
					String showColumn = BgDataAnalysePlugin.fieldIndexMap.get(SysDimensionEnum.Entity.getNumber());
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
				}

				member = cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, row.getLong("faccountid"));
				if (member != null) {
					String showColumn = BgDataAnalysePlugin.fieldIndexMap.get(SysDimensionEnum.Account.getNumber());
					object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
				}

				// fdata holds the deleted point's members either as shortNumber@memberNumber pairs
				// separated by ! or as a JSON object mapping dimension number to member number;
				// the first form is detected by containing both ! and @.
				String dataStr = row.getString("fdata");
				if (StringUtils.isNotEmpty(dataStr)) {
					// 格式：维度简称@成员编码，以!分隔
					if (dataStr.contains("!") && dataStr.contains("@")) {
						String[] strs = dataStr.split("!");
						if (strs != null) {
							for (String dimStr : strs) {
								String[] keys = dimStr.split("@");

								Dimension dimension = dimMap.get(keys[0]);
								String showColumn;
								if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
									showColumn = "userdefined" + userDefined++;
								} else {
									showColumn = BgDataAnalysePlugin.fieldIndexMap.get(dimension.getNumber());
								}

								member = cacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), keys[1]);
								if (member != null) {
									object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
								} else {
									// A number that no longer resolves is still shown, marked as
									// deleted, so the row keeps its full key.
									object.set(showColumn, ResManager.loadResFormat("%1(已删除)", "BgDataAnalysePlugin_29", "epm-eb-formplugin", keys[1]));
								}
							}
						}
						// The row is complete, so the JSON branch below is skipped.
						continue;
					}
					
					@SuppressWarnings("unchecked")
					Map<String, String> map = JsonUtils.readValue(dataStr, Map.class);
			        // JSON keys are full dimension numbers, so getDimension resolves them directly
			        // without the short-number map.
			        for (Map.Entry<String, String> entry : map.entrySet()) {
			            String dimNumber = entry.getKey();
			            String memNumber = entry.getValue();
			            Dimension dimension = cacheHelper.getDimension(dimNumber);
			            
			            String showColumn;
			            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			                showColumn = "userdefined" + userDefined++;
			            } else {
			                showColumn = BgDataAnalysePlugin.fieldIndexMap.get(dimNumber);
			            }
			
			            member = cacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), memNumber);
			            if (member != null) {
			                object.set(showColumn, member.getName() + "\r\n" + member.getNumber());
			            } else {
			                object.set(showColumn, ResManager.loadResFormat("%1(已删除)", "BgDataAnalysePlugin_29", "epm-eb-formplugin", memNumber));
			            }
			        }
				}
			}
		} finally {
			getModel().endInit();
		}
		this.getView().updateView("entryentity");
		
	}

	/**
	 * Per-instance cache from user id to name; a user who cannot be loaded yields null, which
	 * computeIfAbsent does not store, so that id is looked up again on the next call.
	 */
	private final Map<Long, String> userMap = Maps.newLinkedHashMap();
	
	/**
	 * Returns null for any id that IDUtils.isNull rejects, without touching the cache.
	 */
	private String getUserName(Long userId) {
		if (IDUtils.isNull(userId)) {
			return null;
		}
		
		return userMap.computeIfAbsent(userId, f -> {
				DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id, name");
				if (user != null) {
					return user.getString("name");
				}
				return null;
			});
	}

	/**
	 * Writes the selected log rows back to the cube. Each row's table cell is parsed into member
	 * numbers and laid out as the value at index 0 plus one member number per dataset dimension,
	 * in the order passed to saveData. All rows are checked before anything is saved, so one
	 * failing row aborts the whole recovery.
	 */
	@SuppressWarnings("unchecked")
	private void recoverData() {
    	if (!this.verify()) {
    		return;
    	}
    	
    	EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    	int[] selRows = entryGrid.getSelectRows();
        // 先判断是否选择了需要恢复的数据
        if (selRows == null || selRows.length == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择需要恢复的数据。", "BgDataAnalysePlugin_15", "epm-eb-formplugin"));
            return;
        }
        
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.add("begin-recoverData.");
        
        // 模型
        Long modelId = this.getModelId();
        // 数据集
        Long datasetId = this.getDatasetId();
        // 数据集
        DynamicObject dataset = getDataset();
        // 待恢复的数据
        List<Object[]> recoverData = Lists.newLinkedList();

        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);    // 维度
        // Dimension map limited to the current dataset, used to decide the fallback for a missing
        // member.
        Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap(datasetId);    // 维度必须是当前数据集下
        Map<String, Dimension> shortDimMap = Maps.newLinkedHashMapWithExpectedSize(dimensions.size());
        for (Dimension _dimension : dimensions) {
        	shortDimMap.put(_dimension.getShortNumber(), _dimension);
        }

        Map<String, String> memberMap = null;
        // One slot for the value plus one per dataset dimension.
        int dataSize = dimensions.size() + 1;
        Dimension accDim = shortDimMap.get(SysDimensionEnum.Account.getShortNumber());
        Dimension metricDim = shortDimMap.get(SysDimensionEnum.Metric.getShortNumber());
        for (int i = 0; i < selRows.length; i++) {
            DynamicObject row = getModel().getEntryRowEntity("entryentity", selRows[i]);
            if(row == null) {
                continue;
            }

            String dataStr = row.getString("table");
            if (StringUtils.isEmpty(dataStr)) {
                continue;
            }

            Object[] data = new Object[dataSize];
            // Created once and reused across rows; the ! format clears it before refilling, while
            // the JSON format replaces it with the parsed map.
            if (memberMap == null) {
                memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            }

            // 格式：维度简称@成员编码，以!分隔
            if (dataStr.contains("!") && dataStr.contains("@")) {
                String[] metas = dataStr.split("!");
                memberMap.clear();

                int jn = metas.length;
                for (int j = 0; j < jn; j++) {
                    String memberStr = metas[j];
                    String[] memberData = memberStr.split("@");
                    Dimension dimension = shortDimMap.get(memberData[0]);
                    if (dimension != null) {
                        memberMap.put(dimension.getNumber(), memberData[1]);
                    }
                }

            } else {
                memberMap = JsonUtils.readValue(dataStr, Map.class);
            }

            // 获取成员编码
            if (memberMap == null || memberMap.isEmpty()) {
            	continue;
            }

            for (int j = 0; j < dimensions.size(); j++) {
                String dimNumber = dimensions.get(j).getNumber();
                String memNumber = memberMap.get(dimNumber);
                // 空时，使用系统默认编码
                if (StringUtils.isEmpty(memNumber)) {
                    Dimension dimension = dimensionMap.get(dimNumber);
                    // Internal company falls back to ICNone and a user-defined dimension to its
                    // short number plus None; any other missing dimension throws and stops the
                    // recovery before anything is saved.
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                        memNumber = "ICNone";
                    } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        memNumber = dimension.getShortNumber() + "None";
                    } else {
                        throw new KDBizException(
                                ResManager.loadKDString("当前维度成员“%1”的数据为空，不允许恢复数据。", "BgDataAnalysePlugin_26",
                                        "epm-eb-formplugin", dimension.getName()));
                    }
                }

                // Object类型入库
                data[j + 1] = memNumber;

                // 到达指标时
                if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    // Numeric metrics store the shown value as a BigDecimal and other metrics
                    // store the raw string; when the metric number is unknown, data[0] stays null
                    // and the row is skipped.
                    Member member = metricDim.getMember(memNumber);
                    if (member != null){
                        if(MetricUtils.isNumeric(member.getDatatype())) {
                            data[0] = new BigDecimal(row.getString("value"));
                        }else{
                            data[0] = row.getString("value");
                        }
                    }
                }
                
                // 取科目，判断是否同属一个数据集
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    Member member = accDim.getMember(memNumber);
                    // An account belonging to another dataset fails the whole recovery; an account
                    // number that does not resolve passes this check.
                    if (member != null && datasetId != null && datasetId.compareTo(member.getDatasetId()) != 0) {
                        throw new KDBizException(ResManager.loadKDString("选择恢复数据的科目与指定的业务模型不匹配，请检查。", "BgDataAnalysePlugin_18",
                                "epm-eb-formplugin"));
                    }
                }
            }

            if (data[0] != null) {
                recoverData.add(data);
            }
        }
        
        if (!recoverData.isEmpty()) {
            Dataset _dataset = Dataset.of(dataset);
            
            // Values are added in one save session closed by try-with-resources; the dimension
            // numbers passed here define the order that data[1] onward must follow.
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(cacheHelper.getModelobj(), _dataset, cacheHelper.getDimensionNums(_dataset.getId()), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
                for (Object[] _recover : recoverData) {
                    save.addValues(_recover);
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("数据恢复完成", "BgDataAnalysePlugin_16", "epm-eb-formplugin"));
        } else {
            stats.addInfo("recoverData is null.");
        }

        stats.addInfo("end-recoverData.");
        // The stats record the start, the outcome and the end, and are logged once at info level.
        log.info(stats.toString());
    }
    
    private boolean hasAgg () {
    	Boolean value = (Boolean) this.getModel().getValue(CHK_AGG);
    	// An unset checkbox counts as no aggregation.
    	return value != null && value;
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
    }
    
}
