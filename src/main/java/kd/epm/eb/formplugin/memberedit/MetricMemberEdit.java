/*
 * Backs the edit form for one member of a model's metric dimension. When the form opens, the model
 * and metric dimension ids are put in the page cache, and later handlers read them back through
 * getModelId and DIMENSIONID. Property-change handlers keep use, data type, aggregation, no-detail
 * storage and the enum-value grid consistent with each other. On save, beforeDoOperation fills
 * defaults and validates the member. If aggregation was switched on, it collects the rules and
 * analysis plans whose scope names this metric, caches their ids and cancels the save behind a
 * confirm dialog. confirmCallBack reruns the save and rewrites those ranges to leaf. After a
 * successful save, afterDoOperation pushes the member into the cube.
 */
package kd.epm.eb.formplugin.memberedit;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.cube.dimension.DimensionFactory;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.MemberEditUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.LeafFeature;

public class MetricMemberEdit extends AbstractBasePlugin {

    private static final String DIMENSIONID = "dimensionId";

    private static final String MODEL = "model";

    private static final String USE = "use";

    private static final String COMPARE_METRIC = "comparemetric";

    private static final String CALC_RULE = "calcrule";

    private static final String DATA_TYPE = "datatype";

    private static final String ISAGG = "isagg";

    private static final String ENUMENTRYENTITY = "enumentryentity";

    /**
     * Key of the panel that holds the enum-value grid. It is shown together with SHOWBYF7 only
     * while the data type is enum.
     */
    private static final String ENUM_FLEXPANEL = "advconap";
    
    private static final String SHOWBYF7 = "showbyf7";
    
    /**
     * Shown only when SHOWBYF7 is on, so it appears solely for enum metrics that are picked
     * through F7.
     */
    private static final String SELMUTIL = "selmulti";

    private static final String DECIMALNUM = "decimalnum";
    
    private static final String STORAGE_NO_DETAIL="storagenodetail";

    /**
     * Callback id of the confirm dialog built by showConfirm4Rule. confirmCallBack acts only on a
     * Yes answer under this id.
     */
    private static final String SAVE_CONFIRM2AGG = "saveconfirm2agg";

    /**
     * Page-cache key for the operate key of the save that was cancelled pending confirmation.
     * confirmCallBack invokes it again after Yes.
     */
    private static final String CACHE_OPERATE_KEY2AGG = "cache_operatekey2agg";

    /**
     * Set to YES before the confirmed save is re-invoked, so checkChangeAggByRule does not prompt
     * a second time on that rerun.
     */
    private static final String CACHE_CONFIRM_CALLBACK2AGG = "cache_confirmcallback2agg";

    /**
     * Set to YES by putChangeAggCache once aggregation was successfully switched on in this form
     * session. The rule check runs only when it is present.
     */
    private static final String CACHE_CHANGE_AGG = "cache_changeagg";

    /**
     * Holds the JSON of the set of rule ids whose execute range must become LEAF;
     * updateRuleExecuteRange2Leaf reads it.
     */
    private static final String CACHE_UPDATE_RULE2AGG = "cache_updaterule2agg";

    /**
     * Holds the JSON of a map from analysis-plan id to its rewritten rule template;
     * updateRuleBatchRange2Leaf reads it.
     */
    private static final String CACHE_UPDATE_RULE_BATCH2AGG = "cache_updaterulebatch2agg";

    /**
     * Marker value stored under the page-cache flag keys and compared with StringUtils.equals.
     */
    private static final String YES = "Y";



    @Override
    public void registerListener(EventObject e) {
        // Both toolbars route to itemClick, which handles btn_addrow, btn_import and btn_export.
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnsure");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
        // A new member starts without enum, calc-rule or compare-metric fields; the use and
        // data-type handlers reveal them later.
        getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL,SHOWBYF7,SELMUTIL);
        getView().setVisible(Boolean.FALSE, CALC_RULE, COMPARE_METRIC);
        Object modelId = getView().getFormShowParameter().getCustomParam(MODEL);
        // Without the model custom parameter nothing else can be resolved, so the form stays on a
        // warning and the dimension is left unset.
        if(modelId==null){
        	getView().showTipNotification(ResManager.loadKDString("体系不存在","MetricMemberEdit_1","epm-eb-formplugin",new Object[0]));
        	return;
        }
        String model = modelId.toString();
        getModel().setValue(MODEL, model);
        IPageCache pageCache = this.getPageCache();
        // Must be cached before getDimensionId runs, because that method gets the model id from
        // the page cache through getModelId.
        pageCache.put(MODEL, model);

        String dimension = getDimensionId();
        // With no Metric dimension in the model a member cannot be saved, so the confirm button is
        // disabled.
        if(dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("不存在度量维度，请检查体系。","MetricMemberEdit_2","epm-eb-formplugin",new Object[0]));
            getView().setEnable(Boolean.FALSE, "btnsure"); //不允许修改
            return;
        }
        getModel().setValue("dimension", dimension);
        pageCache.put(DIMENSIONID, dimension);
        // New members default to two decimal places, the same value propertyChanged_dataType uses
        // for currency and rate.
        getModel().setValue(DECIMALNUM,2);
        
        OperationStatus status = getView().getFormShowParameter().getStatus();
    	// The enum-grid buttons are usable only while the form is in add or edit mode; any other
    	// status, such as view, disables them.
    	if(OperationStatus.ADDNEW == status || OperationStatus.EDIT == status) {
    		getView().setEnable(Boolean.TRUE, "btn_import", "btn_export", "btn_addrow", "btn_delrow");
    	}else {
    		getView().setEnable(Boolean.FALSE, "btn_import", "btn_export", "btn_addrow", "btn_delrow");
    	}
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.TRUE, "disable");
        // The disable date and disabling user are shown only when the disable flag is checked, the
        // same rule that propertyChanged_disable applies.
        Boolean disable = (Boolean) this.getModel().getValue("disable");
        if (disable) {
            getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
        } else {
            getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
        }

        long id = Long.parseLong(this.getModel().getValue("id").toString());
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW == status || OperationStatus.EDIT == status) {
        		getView().setEnable(Boolean.TRUE, "btn_import", "btn_export", "btn_addrow", "btn_delrow");
        }else {
        		getView().setEnable(Boolean.FALSE, "btn_import", "btn_export", "btn_addrow", "btn_delrow");
        }
        // A null id means the member is not yet saved. Export needs a stored id, so that button is
        // turned off (doexport also rejects this case).
        if (IDUtils.isNull(id)) {
            //新增
            getView().setEnable(Boolean.FALSE, "btn_export");
        }
        MemberEditUtils.hideWhenPresetMember(getView());
    }

    @Override
    public void afterLoadData(EventObject e) {

        // The number is the member's code and cannot be changed once the member exists.
        getView().setEnable(Boolean.FALSE, "number"); //不允许修改

        String number = this.getModel().getValue("number").toString();
        Convert.toLong(this.getModel().getValue("id"));
        
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        IPageCache pageCache = this.getPageCache();
        // An existing member supplies model and dimension from its own references, and they go
        // into the same page-cache keys that afterCreateNewData fills for a new member.
        pageCache.put(MODEL, model.getString("id"));

        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        pageCache.put(DIMENSIONID, dimension.getString("id"));

        String use = String.valueOf( this.getModel().getValue(USE));
        // For rate uses the aggregation flag is locked; for any other use it stays editable.
        getView().setEnable(!MetricUseEnum.metricIsRate(use), ISAGG); //不允许修改
        initCalcRuleAndCompareMetric(use);

        //预设度量不允许编辑
        Object isPreSetMem = getView().getFormShowParameter().getCustomParam("membersource");
		// The membersource custom parameter marks preset members, and their type, use,
		// aggregation, disable and storage settings are locked.
		if(isPreSetMem!=null &&  MemberSourceEnum.PRESET.getIndex().equals(isPreSetMem.toString())){//预设度量成员
			getView().setEnable(Boolean.FALSE, DATA_TYPE, USE, ISAGG, "disable","storagenodetail"); //不允许修改
		}else{
			// 条件预校验 已经存在度量值时，不允许修改数据类型
	        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimension.getString("number"));
	        if (datasets != null && !datasets.isEmpty()) {
	            Set<String> memberNumbers = new HashSet<>();
	            memberNumbers.add(number);

	            if (ShrekOlapServiceHelper.existCubeData(Model.of(model), datasets,
	                    dimension.getString("number"), memberNumbers)) {
	                getView().setEnable(false, DATA_TYPE); //不允许修改
	            }
	        }
		}

        String dataType = String.valueOf(getView().getModel().getValue(DATA_TYPE));
        // The enum grid and the F7 switch appear only for enum metrics, and the multi-select field
        // appears only when F7 display is on.
        if (!MetricDataTypeEnum.ENUM.getIndex().equals(dataType)) {
            getView().setVisible(false, ENUM_FLEXPANEL, SHOWBYF7,SELMUTIL);
        } else {
            getView().setVisible(true, ENUM_FLEXPANEL, SHOWBYF7);
            boolean showbyf7 =(Boolean) getModel().getValue(SHOWBYF7); 
            getView().setVisible(showbyf7, SELMUTIL);
        }
        // The setValue calls above (for example the calc rule) must not leave the freshly loaded
        // form marked dirty.
        getModel().setDataChanged(false);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemName = e.getProperty().getName();
        switch (itemName) { //注入业务处理实现方法.
            case USE:
                propertyChanged_use(e);
                break;
            case DATA_TYPE:
                propertyChanged_dataType(e);
                break;
            case COMPARE_METRIC:
                propertyChanged_compareMetric(e);
                break;
            case "disable":
                propertyChanged_disable(e);
                break;
            case ISAGG:
                propertyChanged_agg(e);
                break;
            case STORAGE_NO_DETAIL:
                propertyChanged_storageNoDetail(e);
                break;
            case SHOWBYF7:
            	propertyChanged_showByF7(e);
                break;
            default:
                break;
        }
    }

    private void propertyChanged_showByF7(PropertyChangedArgs e) {
    	// The change set's first entry carries the new value of showbyf7.
    	Boolean showByF7 = (Boolean) e.getChangeSet()[0].getNewValue();
        getView().setVisible(showByF7, SELMUTIL);
	}

	/**
	 * Applies the defaults tied to a metric use. Prepare (编制) allows a free data type and
	 * aggregation and defaults to currency. Every other use locks both fields. YearOnYearDiff
	 * forces currency but leaves aggregation switchable, and any other use forces rate.
	 * Non-Prepare uses also show the compare metric and reload the calc rule and its candidates.
	 */
	private void propertyChanged_use(PropertyChangedArgs e) {
        String currentUseType = (String) e.getChangeSet()[0].getNewValue();

        if (MetricUseEnum.Prepare.getIndex().equals(currentUseType)) {
            //编制
            super.getView().setEnable(Boolean.TRUE, DATA_TYPE, ISAGG);
            super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());

            super.getView().setVisible(false, COMPARE_METRIC, CALC_RULE);
        } else {
            //度量
            super.getView().setEnable(Boolean.FALSE, DATA_TYPE, ISAGG);

            if (MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)) {
                //同比差额, 默认金额，允许开启聚合属性
                super.getView().setEnable(true, ISAGG);
                super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());
            } else {
                super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.RATE.getIndex());
            }

            super.getView().setVisible(true, COMPARE_METRIC);
            // The USE value read back from the model is the new use, which lets
            // initCalcRuleAndCompareMetric set the matching calc rule and rebuild the
            // compare-metric list.
            initCalcRuleAndCompareMetric(String.valueOf(this.getModel().getValue(USE)));
        }
    }


    private void propertyChanged_dataType(PropertyChangedArgs e) {

        // The type is read from the model rather than from the change set, so callers that set
        // DATA_TYPE programmatically get the same treatment.
        String dataType =  (String) this.getModel().getValue(DATA_TYPE);
        MetricDataTypeEnum typeEnum = MetricDataTypeEnum.getByIndex(dataType);

        if(MetricDataTypeEnum.ENUM == typeEnum) {
            getView().setVisible(true, ENUM_FLEXPANEL,SHOWBYF7);
            
 
            //聚合属性禁用并关闭
            getView().setEnable(false, ISAGG);
            getModel().setValue(ISAGG, false);
            boolean showbyf7 =(Boolean) getModel().getValue(SHOWBYF7);
            getView().setVisible(showbyf7, SELMUTIL);
            
            // The enum values already stored for this member are reloaded by finding its id in the
            // model cache through the member number.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(getPageCache().get("model")));
            String number = getModel().getValue("number").toString();
            // An unsaved member with no number, or a member that is not yet in the cache, has no
            // stored values, so the grid is left untouched.
            if(StringUtils.isEmpty(number)) return;
            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
            if(member == null) return;
            Long memberId = member.getId();
            // eb_enumvalue rows are matched on id equal to the member id, and only the code and
            // name columns are copied.
            DynamicObjectCollection docs=QueryServiceHelper.query("eb_enumvalue","enumnumber,enumname",new QFilter[]{new QFilter("id","=",memberId)});
            // The grid is cleared before it is refilled so rows from an earlier enum switch do not
            // add up.
            getModel().deleteEntryData(ENUMENTRYENTITY);
            if(docs !=null && docs.size() >0){
            	// beginInit and endInit wrap the row filling, so the whole batch is loaded inside
            	// one init block; updateView then refreshes the grid once.
            	getModel().beginInit();
            	getModel().batchCreateNewEntryRow(ENUMENTRYENTITY, docs.size());
            	for (int i=0;i<docs.size();i++) {
                    getModel().getEntryRowEntity(ENUMENTRYENTITY,i).set("enumnumber", docs.get(i).getString("enumnumber"));
                    getModel().getEntryRowEntity(ENUMENTRYENTITY,i).set("enumname",docs.get(i).getString("enumname"));
				}
            	getModel().endInit();
            	getView().updateView(ENUMENTRYENTITY);
            }                
        } else {
            getView().setVisible(false, ENUM_FLEXPANEL, SHOWBYF7,SELMUTIL);
            // Currency and rate default to 2 decimals and every other non-enum type to 0.
            if(MetricDataTypeEnum.CURRENCY == typeEnum ||
                    MetricDataTypeEnum.RATE == typeEnum) {
                getModel().setValue(DECIMALNUM, 2);
            } else {
                getModel().setValue(DECIMALNUM, 0);
            }
        }

        // Text, date and enum values cannot be summed, so aggregation is forced off and locked;
        // numeric types get the switch back.
        if (MetricDataTypeEnum.TEXT == typeEnum || MetricDataTypeEnum.DATE == typeEnum ||
                MetricDataTypeEnum.ENUM == typeEnum) {
            getView().setEnable(false, ISAGG);
            getModel().setValue(ISAGG, false);
        } else {
            getView().setEnable(true, ISAGG);
        }

    }

    /**
     * For a YearOnYearDiff metric, copies the data type of the chosen compare metric. Example:
     * picking a compare metric stored as rate sets this member's data type to rate. Other uses
     * ignore the change.
     */
    private void propertyChanged_compareMetric(PropertyChangedArgs e) {

        String currentUseType = (String)getModel().getValue(USE);
        if(currentUseType == null) return;

        if (MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)) {
            //同比差额 自动调整数据类型
            String newCompMetricId = (String) e.getChangeSet()[0].getNewValue();
            if(newCompMetricId != null) {
                // The combo value is the member id string supplied by initCompareMetric. The
                // datatype is looked up in the metric tree by model and that id, and a null result
                // leaves the type as it is.
                String newDataType = (String) CommonServiceHelper.getValueFromDB(
                        SysDimensionEnum.Metric.getMemberTreemodel(),
                        "datatype", "model,id", new Object[]{getModelId(), Long.parseLong(newCompMetricId)});
                if(newDataType != null) {
                    getModel().setValue(DATA_TYPE, newDataType);
                }
            }
        }
    }

    private void propertyChanged_disable(PropertyChangedArgs e) {
        // Keeps the disable date and user fields visible only while disable is checked.
        Boolean disable = (Boolean) this.getModel().getValue("disable");
        if (disable) {
            getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
        } else {
            getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
        }
    }

    /**
     * Guards switching aggregation on. Text, date and enum types are refused. For a member already
     * stored in the metric tree, existing non-detail data in any dataset of the model refuses the
     * change, and so does any failure of that check. When it succeeds, no-detail storage is turned
     * off and CACHE_CHANGE_AGG is set so the save can check affected rules. Switching aggregation
     * off just re-enables the storage field.
     */
    private void propertyChanged_agg(PropertyChangedArgs e) {
        Boolean isAgg = (Boolean)e.getChangeSet()[0].getNewValue();
        if(isAgg) {
            String dataType =  (String) this.getModel().getValue(DATA_TYPE);
            MetricDataTypeEnum typeEnum = MetricDataTypeEnum.getByIndex(dataType);

            if(MetricDataTypeEnum.TEXT == typeEnum || MetricDataTypeEnum.DATE == typeEnum ||
                    MetricDataTypeEnum.ENUM == typeEnum) {

                // The value is put back without raising another property change, and updateView
                // then shows the reverted checkbox.
                EntityUtils.setDataWithOutPropertychanged(getModel(), ISAGG, false);
                getView().updateView(ISAGG);
                getView().showTipNotification(ResManager.loadKDString("文本、日期、枚举类型的度量不允许打开聚合属性。", "MetricMemberEdit_14", "epm-eb-formplugin"));
                return;
            }

            //已保存的成员存在非明细数据时不允许打开聚合属性
            if(QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), getModel().getValue("id"))) {
                List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(getModelId());
                try {
                    if(ShrekOlapServiceHelper.existNoDetailData(getIModelCacheHelper(), datasets,
                        (String) getModel().getValue("number"))) {
                        EntityUtils.setDataWithOutPropertychanged(getModel(), ISAGG, false);
                        getView().updateView(ISAGG);
                        getView().showTipNotification(ResManager.loadKDString("当前度量成员存在非明细数据，删除非明细数据后才允许关闭非明细存储属性。",
                            "MetricMemberEdit_13", "epm-eb-formplugin"));
                        return;
                    } else {
                        //打开聚合属性时关闭非明细存储属性
                        closeStorageNoDetail();
                        putChangeAggCache();
                    }
                } catch(Exception ex) {
                    EntityUtils.setDataWithOutPropertychanged(getModel(), ISAGG, false);
                    getView().updateView(ISAGG);

                    log.error("checkNoDetailData-error", ex);
                    getView().showTipNotification(ex.getMessage());
                }
            } else {
                //打开聚合属性时关闭非明细存储属性
                closeStorageNoDetail();
                putChangeAggCache();
            }

        } else {
            //聚合属性关闭时，允许操作非明细存储属性
            getView().setEnable(Boolean.TRUE, STORAGE_NO_DETAIL);
        }
    }

    private void putChangeAggCache() {
        // Read only by checkChangeAggByRule when a save starts.
        this.getPageCache().put(CACHE_CHANGE_AGG, YES);
    }

    /**
     * No-detail storage and aggregation exclude each other. Turning storage on turns aggregation
     * off. Turning it off on a saved member is refused, with the flag put back to true, when
     * non-detail data still exists or the check throws. Unsaved members may turn it off freely.
     */
    private void propertyChanged_storageNoDetail(PropertyChangedArgs e) {
        Boolean isStorage = (Boolean)e.getChangeSet()[0].getNewValue();
        
        if(isStorage) {
        	//关闭聚合
        	 this.getModel().setValue(ISAGG, false);
        } else if(QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), getModel().getValue("id"))) {
	        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(getModelId());
	        try {
	            if(ShrekOlapServiceHelper.existNoDetailData(getIModelCacheHelper(), datasets,
	                (String) getModel().getValue("number"))) {
	                EntityUtils.setDataWithOutPropertychanged(getModel(), STORAGE_NO_DETAIL, true);
	                getView().updateView(STORAGE_NO_DETAIL);
	                getView().showTipNotification(ResManager.loadKDString("当前度量成员存在非明细数据，删除非明细数据后才允许关闭非明细存储属性。",
	                    "MetricMemberEdit_13", "epm-eb-formplugin"));
	            }
	        } catch(Exception ex) {
	            EntityUtils.setDataWithOutPropertychanged(getModel(), STORAGE_NO_DETAIL, true);
	            getView().updateView(STORAGE_NO_DETAIL);
	
	            log.error("checkNoDetailData-error", ex);
	            getView().showTipNotification(ex.getMessage());
	        }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes answer to the aggregation confirm does anything; other dialogs and answers
        // fall through.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        try {

            if (SAVE_CONFIRM2AGG.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {

                // The confirm flag must be written before invokeOperation so that the rerun of the
                // save passes checkChangeAggByRule without prompting again.
                this.getPageCache().put(CACHE_CONFIRM_CALLBACK2AGG, YES);
                //打开聚合属性确认后重新执行操作
                this.getView().invokeOperation(this.getPageCache().get(CACHE_OPERATE_KEY2AGG));

                //更新业务规则执行范围
                updateRuleExecuteRange2Leaf();

                //更新多维度分析方案执行范围
                updateRuleBatchRange2Leaf();
            }

        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "MetricMemberEdit#confirmCallBack", e);
        }
    }

    /**
     * 更新多维度分析方案执行范围
     */
    private void updateRuleBatchRange2Leaf() {
        // Rewrites the stored template of every analysis plan cached by checkChangeAggByRule. Each
        // cached value is the plan's template JSON with its execute range already set to LEAF, and
        // it replaces fruletemplate in one batch.
        String ruleBatchListStr = this.getPageCache().get(CACHE_UPDATE_RULE_BATCH2AGG);

        if(StringUtils.isNotEmpty(ruleBatchListStr)) {
            Map<Long, String> ruleBatchIdMap = (Map<Long, String>) SerializationUtils.fromJsonString(ruleBatchListStr, Map.class);

            List<Object[]> updateList = new ArrayList<>(16);
            for (Map.Entry<Long, String> entry : ruleBatchIdMap.entrySet()) {
                // Parameter order follows the SQL: first the template, then the id. IDUtils.toLong
                // normalizes the key, which after a JSON round trip need not be a Long.
                updateList.add(new Object[]{
                        entry.getValue(), IDUtils.toLong(entry.getKey())
                });
            }

            String sql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?;";
            DB.executeBatch(DBRoute.of("epm"), sql, updateList);
        }
    }

    /**
     * 打开聚合属性时，将业务规则执行范围更新为末级
     */
    private void updateRuleExecuteRange2Leaf() {

        // Sets the execute range of every cached rule to LEAF in a single UPDATE with an IN list.
        // The key is only written when at least one rule id was collected.
        String rulesStr = this.getPageCache().get(CACHE_UPDATE_RULE2AGG);
        if(StringUtils.isNotEmpty(rulesStr)) {
            Set<Long> ruleIdSet = (Set<Long>) SerializationUtils.fromJsonString(rulesStr, Set.class);

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_bizruleset set fexecuterange = 'LEAF' where", new Object[0]);
            sqlBuilder.appendIn("fid", ruleIdSet.toArray());
            DB.update(BgBaseConstant.epm, sqlBuilder);
        }
    }

    private void closeStorageNoDetail() {
        // Writes only when the flag is currently on.
        if((boolean)getModel().getValue(STORAGE_NO_DETAIL)) {
            this.getModel().setValue(STORAGE_NO_DETAIL, Boolean.FALSE);
        }
    }

    /**
     * Hides calc rule and compare metric first, so an unknown or null use index and Prepare both
     * leave them hidden. Any other use shows them, sets the calc rule defined by that use and
     * reloads the compare-metric candidates.
     */
    private void initCalcRuleAndCompareMetric(String index) {

        MetricUseEnum choosedUseEnum = MetricUseEnum.getMetricUseByIndex(index);

        super.getView().setVisible(false, CALC_RULE, COMPARE_METRIC);
        if (choosedUseEnum != null && MetricUseEnum.Prepare != choosedUseEnum) {

            super.getView().setVisible(true, CALC_RULE, COMPARE_METRIC);
            super.getModel().setValue(CALC_RULE, choosedUseEnum.getCalcRule());

            initCompareMetric();
        }
    }

    /**
     * Fills the compare-metric combo with the model's currency, non-monetary and rate metrics that
     * are not themselves comparison metrics. The comparemetric column holds a blank or "0" for
     * those. Each item's value is the metric id as a string. If there are no candidates, the
     * combo's existing items are kept.
     */
    private void initCompareMetric() {
        List<ComboItem> items = new ArrayList<>();
        QFilter qf = new QFilter("model", "=", getModelId());
        qf.and("datatype", "in", new String[]{MetricDataTypeEnum.CURRENCY.getIndex(),
                MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex()});
        qf.and("comparemetric", "in", new String[]{" ", "0"}); // 0 和空格 都是非同比

        QueryServiceHelper.query("epm_metricmembertree", "id,name,number",
                qf.toArray(), null).forEach( metric -> {
                    items.add(new ComboItem(new LocaleString(metric.getString("name")),
                            metric.getString("id")));
                }
            );

        if(!items.isEmpty()) {
            ComboEdit combo = (ComboEdit) getControl(COMPARE_METRIC);
            combo.setComboItems(items);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the btnsave operation is checked; other operations pass through untouched.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("btnsave".equals(operateKey)) {

            // Both codes are saved before either is defaulted from the other, so afterDoOperation
            // can restore what the user typed if validation fails.
            this.getPageCache().put("currNumber", (String) getModel().getValue("number"));
            this.getPageCache().put("showNumber", (String) getModel().getValue("showNumber"));

            // Whichever of number and shownumber is empty takes the other's value. Example: number
            // empty and shownumber "M01" gives number "M01".
            if (StringUtils.isEmpty((String) getModel().getValue("number"))) {
                getModel().setValue("number", getModel().getValue("shownumber"));
            }
            if (StringUtils.isEmpty((String) getModel().getValue("shownumber"))) {
                getModel().setValue("shownumber", getModel().getValue("number"));
            }

            // Runs after the number is final, because the long number of a new member is built
            // from it.
            setDeaultValue();

            String model = getPageCache().get(MODEL);

            // Enum metrics must pass enumDataHandle, which also deletes fully blank rows. A
            // failure cancels the save.
            if (MetricDataTypeEnum.ENUM.getIndex().equals(getModel().getValue(DATA_TYPE))) {
                if(!enumDataHandle(model)) {
                    args.setCancel(true);
                }
            }

            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT == status) {
                Boolean disable = (Boolean) this.getModel().getValue("disable");
                // The date and user are stamped only when the stored row was not already disabled,
                // so re-saving a disabled member keeps its original disable date and user.
                if (disable) {  // 本次操作，勾选禁用框
                    // 之前没被禁用，再标记禁用（禁用日期和禁用人与原禁用日期和禁用人保持一致）
                    QFilter qFilter = new QFilter("id", "=", getModel().getValue("id"));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(getBizEntityNumber(),
                            "disable", qFilter.toArray());
                    if (dynamicObject != null && !dynamicObject.getBoolean("disable")) {
                        getModel().setValue("disabledate", TimeServiceHelper.now());
                        getModel().setValue("disabler", UserUtils.getUserId());
                    }
                }

                //校验打开聚合属性对业务规则的影响
                try {
                    // Failures of the rule-impact check are only logged, so they never block the
                    // save.
                    checkChangeAggByRule(args, operateKey);
                } catch(Exception e) {
                    log.error("checkChangeAggByRule error", e);
                }
            } else { //新增时，校验内码是否唯一
                // A new member's number must be unique within the dimension; checkNumberOnly
                // throws KDBizException otherwise.
                checkNumberOnly();
            }
        }
    }

    /**
     * Runs only when aggregation is on, was switched on in this session and has not yet been
     * confirmed. It gathers every business rule and analysis plan whose scope names this metric
     * and whose execute range is not already LEAF. Their ids and rewritten templates go into the
     * page cache, a confirm dialog lists them, and the save is cancelled. confirmCallBack redoes
     * it on Yes.
     */
    private void checkChangeAggByRule(BeforeDoOperationEventArgs args, String operateKey) {
        //打开聚合属性时,当前度量被应用在业务规则中
        Boolean agg = (Boolean) getModel().getValue(ISAGG);
        if(agg && StringUtils.equals(YES, this.getPageCache().get(CACHE_CHANGE_AGG))
                && !StringUtils.equals(YES, this.getPageCache().get(CACHE_CONFIRM_CALLBACK2AGG))){

            String number = (String) getModel().getValue("number");
            Long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSIONID));

            List<String> ruleNumAndName = new ArrayList<>(16);

            //1.查询业务规则适用范围是多维的情况, (规则分区、规则包括度量维度成员，执行范围将被变更)
            QFilter qFilterRule = new QFilter("model.id", "=", getModelId());
            // Rules already limited to LEAF members need no change, so the query leaves them out.
            qFilterRule.and("executerange", "!=", LeafFeature.LEAF.getNumber());
            List<RuleDto> rules = RuleService.getInstance().getRuleDtos2UserScope(qFilterRule);

            Set<Long> ruleIdSet = new HashSet<>(rules.size());//存储执行范围需要更新的业务规则ID

            checkChangeAggByRule(number, dimensionId, ruleNumAndName, rules, ruleIdSet);

            //2.查询多维度分析方案，(度量维度、规则栅格包括当前度量成员，执行范围将被变更)
            Map<Long, String> ruleBatchIdMap = new HashMap<>(16);
            Set<Long> ruleBatchIdSet = new HashSet<>(16);

            // 查询多维度分析方案
            Map<Long, DynamicObject> ruleBatchMap = new HashMap<>(16);

            ruleBatchMap = checkChangeAggByRuleBatch(number, ruleNumAndName, ruleBatchIdMap, ruleBatchIdSet, ruleBatchMap);

            // 查询多维度分析方案关联表
            checkChangeAggByRuleBatchRelation(number, ruleNumAndName, ruleBatchIdMap, ruleBatchIdSet, ruleBatchMap);


            // 受影响的规则或者多维度分析方案大于0，进行提示
            if(!ruleNumAndName.isEmpty()) {
                // 缓存操作
                this.getPageCache().put(CACHE_OPERATE_KEY2AGG, operateKey);
                if (!ruleIdSet.isEmpty()) {
                    this.getPageCache().put(CACHE_UPDATE_RULE2AGG, SerializationUtils.toJsonString(ruleIdSet));
                }
                if (!ruleBatchIdMap.isEmpty()) {
                    this.getPageCache().put(CACHE_UPDATE_RULE_BATCH2AGG, SerializationUtils.toJsonString(ruleBatchIdMap));
                }
                showConfirm4Rule(ruleNumAndName);
                args.setCancel(true);
            }
        }
    }

    /**
     * 打开度量聚合属性校验Rule规则时，提示更新Rule的适用成员类型
     * @param ruleNumAndName 规则号码与名称
     */
    private void showConfirm4Rule(List<String> ruleNumAndName) {
        // Builds the confirm text: a title with the count of affected entries, and a detail text
        // with one numbered line per entry. Example: two entries give "1、R01 Sales；" CRLF "2、R02
        // Cost；" after the trailing CRLF is cut.
        StringBuilder stringBuilder = new StringBuilder();
        String message1 = ResManager.loadKDString("度量成员由不聚合属性调整为聚合属性，" +
            "涉及的业务规则的“适用成员类型”将更新为“仅明细”", "MetricMemberEdit_23", "epm-eb-formplugin");
        String message2 = ResManager.loadResFormat("本次操作涉及的业务规则共%1条",
                "MetricMemberEdit_24", "epm-eb-formplugin", ruleNumAndName.size());
        stringBuilder.append(message1).append("\r\n").append(message2);

        StringBuilder stringBuilder2 = new StringBuilder();
        for (int i = 0; i < ruleNumAndName.size(); i++) {
            stringBuilder2.append(i + 1).append('、').append(ruleNumAndName.get(i)).append('；').append("\r\n");
        }
        // Removes the last CRLF. The caller passes a non-empty list, so the builder always holds
        // at least those two characters.
        stringBuilder2.setLength(stringBuilder2.length() - 2);

        this.getView().showConfirm(stringBuilder.toString(), stringBuilder2.toString(),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(SAVE_CONFIRM2AGG, this),
                Collections.emptyMap(), "");
    }

    /**
     * Second pass over analysis plans that are not LEAF and were not matched through their own
     * template. Each plan's relation rows are read, and the scope JSON of the left formula is
     * searched for a Metric scope listing this number. A match rewrites the plan's template to
     * LEAF, queues it in ruleBatchIdMap and adds its name to the prompt list. A plan missing from
     * ruleBatchMap is skipped.
     */
    private void checkChangeAggByRuleBatchRelation(String number, List<String> ruleNumAndName, Map<Long, String> ruleBatchIdMap, Set<Long> ruleBatchIdSet, Map<Long, DynamicObject> ruleBatchMap) {
        Set<Long> containRuleBatchIdSet = new HashSet<>(16);

        if(!ruleBatchIdMap.isEmpty()) {
            // A live view of the map's keys. When the map starts non-empty, plans queued below
            // also count as already contained on later relation rows.
            containRuleBatchIdSet = ruleBatchIdMap.keySet();
            // Narrows the caller's set in place, so only plans not yet matched are queried.
            ruleBatchIdSet.removeAll(containRuleBatchIdSet);
        }

        if (!ruleBatchIdSet.isEmpty()) {
            QFilter qFilterBatchRuleRel = new QFilter("rulebatch", "in", ruleBatchIdSet);
            DynamicObjectCollection ruleBatchRels = QueryServiceHelper.query("eb_rulebatchrelation",
                    "rulebatch,scope",
                    qFilterBatchRuleRel.toArray());

            if (!ruleBatchRels.isEmpty()) {
                for (DynamicObject ruleBatchRel : ruleBatchRels) {
                    // RuleBatchPlanRowPojo
                    String scope = ruleBatchRel.getString("scope");
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                    RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    // Scopes are keyed by dimension number, and when two scopes share a number the
                    // first one wins.
                    Map<String, RuleBatchPlanScopePojo> ruleBatchPlanScopePojoMap = ruleBatchPlanScopePojoList.stream().collect(Collectors.toMap(RuleBatchPlanScopePojo::getDimensionNumberString,
                            v -> v, (v1, v2) -> v1));
                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = ruleBatchPlanScopePojoMap.get(SysDimensionEnum.Metric.getNumber());
                    long ruleBatchId = ruleBatchRel.getLong("rulebatch");


                    if (ruleBatchPlanScopePojo != null && !containRuleBatchIdSet.contains(ruleBatchId)) {
                        boolean anyMatch = ruleBatchPlanScopePojo.getMemberPojoList().stream().anyMatch(e -> e.getMemberNumberString().equals(number));
                        if (anyMatch) {
                            DynamicObject ruleBatch = ruleBatchMap.get(ruleBatchId);
                            if (ruleBatch == null) {
                                continue;
                            }
                            RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleBatch.getString("ruletemplate"), RuleManageRowPojo.class);
                            ruleNumAndName.add(ruleBatch.getString("number") + ' ' + ruleBatch.getString("name"));
                            ruleManageRowPojo.setExecuterangeString(LeafFeature.LEAF.getNumber());
                            ruleBatchIdMap.put(ruleBatch.getLong("id"), JsonUtils.getJsonString(ruleManageRowPojo));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every analysis plan of the model and indexes them by id (first wins on duplicate ids).
     * Each plan that is not LEAF is added to ruleBatchIdSet for the relation pass. If its
     * template's main dimension is Metric, only the first formula's number is compared with this
     * member. Otherwise the Metric rule range is searched for the number. Matches get their
     * template rewritten to LEAF and queued.
     */
    private Map<Long, DynamicObject> checkChangeAggByRuleBatch(String number, List<String> ruleNumAndName, Map<Long, String> ruleBatchIdMap, Set<Long> ruleBatchIdSet, Map<Long, DynamicObject> ruleBatchMap) {
        QFilter qFilterBatchRule = new QFilter("model.id", "=", getModelId());

        DynamicObjectCollection ruleBatchs = QueryServiceHelper.query("eb_rulebatch",
                "id,number,name,ruletemplate",
                qFilterBatchRule.toArray());

        if (!ruleBatchs.isEmpty()) {
            // Reassigning the parameter does not reach the caller's variable, which is why the map
            // is returned.
            ruleBatchMap = ruleBatchs.stream().collect(Collectors.toMap(e -> e.getLong("id"),
                    v -> v, (v1, v2) -> v1));
            for (DynamicObject ruleBatch : ruleBatchs) {
                RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleBatch.getString("ruletemplate"), RuleManageRowPojo.class);
                LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());

                if (leafFeature == LeafFeature.LEAF) {
                    continue;
                }
                ruleBatchIdSet.add(ruleBatch.getLong("id"));
                if (ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                    List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                    // Takes the first formula of the template; the code assumes the list has at
                    // least one entry.
                    FormulaPojo formulaPojo = formulaPojoList.get(0);
                    if (formulaPojo.getNumberString().equals(number)) {
                        ruleNumAndName.add(ruleBatch.getString("number") + ' ' + ruleBatch.getString("name"));
                        ruleManageRowPojo.setExecuterangeString(LeafFeature.LEAF.getNumber());
                        ruleBatchIdMap.put(ruleBatch.getLong("id"), JsonUtils.getJsonString(ruleManageRowPojo));
                    }
                } else {
                    List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                    Map<String, RuleRangePojo> ruleRangePojoMap = ruleRangePojoList.stream()
                            .collect(Collectors.toMap(RuleRangePojo::getNumberString, v -> v, (v1, v2) -> v1));
                    RuleRangePojo ruleRangePojo = ruleRangePojoMap.get(SysDimensionEnum.Metric.getNumber());
                    if (ruleRangePojo == null) {
                        continue;
                    }
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    boolean anyMatch = ruleRangMemberPojoList.stream()
                            .anyMatch(e -> e.getNumberString().equals(number));
                    if (anyMatch) {
                        ruleNumAndName.add(ruleBatch.getString("number") + ' ' + ruleBatch.getString("name"));
                        ruleManageRowPojo.setExecuterangeString(LeafFeature.LEAF.getNumber());
                        ruleBatchIdMap.put(ruleBatch.getLong("id"), JsonUtils.getJsonString(ruleManageRowPojo));
                    }
                }
            }
        }
        return ruleBatchMap;
    }

    /**
     * For each candidate rule decides whether its scope names this metric. If the metric dimension
     * is the rule's main dimension, the left-side fixed dimension JSON in eb_bizrulesetacc is
     * checked. Otherwise the Metric condition of the use scope is checked. Matching rules add a
     * "number name" line for the prompt and their id for the LEAF update.
     */
    private void checkChangeAggByRule(String number, Long dimensionId, List<String> ruleNumAndName, List<RuleDto> rules, Set<Long> ruleIdSet) {
        if(!rules.isEmpty()) {
            // 查询被非明细存储的规则
            QFilter qFilterRuleAcc = new QFilter("ruleid", "in", rules.stream().map(RuleDto::getId).collect(Collectors.toSet()));
            // Only left-side rows are read, and rows are keyed by rule id, with the first one kept
            // when a rule has several.
            qFilterRuleAcc.and("isleft", "=", "1");
            String fieldFormula = "ruleid,dimenstionjsonfix";
            DynamicObjectCollection accDyns = QueryServiceHelper.query("eb_bizrulesetacc", fieldFormula,
                    qFilterRuleAcc.toArray());
            Map<Long, DynamicObject> accDynMap = new HashMap<>(16);
            if (!accDyns.isEmpty()) {
                accDynMap = accDyns.stream().collect(Collectors.toMap(e -> e.getLong("ruleid"), v -> v,
                        (v1, v2) -> v1));
            }
            for (RuleDto ruleDto : rules) {
                Long mainDimensionId = ruleDto.getMainDimensionId();
                if (mainDimensionId.equals(dimensionId)) {
                    // 主维度时，适用维度查：dimenstionjsonfix
                    DynamicObject dynamicObject = accDynMap.get(ruleDto.getId());
                    // A main-dimension rule without a left-side row cannot reference this member
                    // and is skipped.
                    if (dynamicObject == null) {
                        continue;
                    }
                    List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dynamicObject.getString("dimenstionjsonfix"),
                            FormulaMemberDto.class);
                    Map<String, FormulaMemberDto> formulaConditionMap = formulaMemberDtos.stream()
                            .collect(Collectors.toMap(FormulaMemberDto::getNumber, v -> v, (v1, v2) -> v1));
                    FormulaMemberDto formulaMemberDto = formulaConditionMap.get(number);
                    if (formulaMemberDto == null) {
                        continue;
                    }
                    ruleNumAndName.add(ruleDto.getNumber() + ' ' + ruleDto.getName());
                    ruleIdSet.add(ruleDto.getId());
                } else {
                    // For other rules the metric condition comes from the use scope. A rule whose
                    // scope has no Metric condition is skipped.
                    List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditions2(ruleDto.getUseScope());
                    Map<String, FormulaCondition> formulaConditionMap = formulaConditions.stream()
                            .collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));
                    FormulaCondition formulaCondition = formulaConditionMap.get(SysDimensionEnum.Metric.getNumber());
                    if (formulaCondition == null) {
                        continue;
                    }
                    List<MemberCondition> memberList = formulaCondition.getMemberList();
                    boolean anyMatch = memberList.stream().anyMatch(e -> e.getNumber().equals(number));
                    if (anyMatch) {
                        ruleNumAndName.add(ruleDto.getNumber() + ' ' + ruleDto.getName());
                        ruleIdSet.add(ruleDto.getId());
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // A null operation result means nothing to react to.
        if( e.getOperationResult() == null) return;

        String operateKey = e.getOperateKey();
        // A failed save restores the codes cached in beforeDoOperation, undoing the
        // number/shownumber defaulting.
        if (!e.getOperationResult().getValidateResult().isSuccess()) {
            if ("btnsave".equals(operateKey)) {
                getModel().setValue("number", this.getPageCache().get("currNumber"));
                getModel().setValue("shownumber", this.getPageCache().get("showNumber"));
            }

            return;
        }

        //判断是否执行保存，并且是否成功
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && "btnsave".equals(operateKey)) {

            String modelId = getPageCache().get(MODEL);
            String dimensionId = getPageCache().get(DIMENSIONID);
            // checkDimension is given the cached model and dimension ids before the cube sync.
            CubeUtils.get().checkDimension(Long.valueOf(modelId), Long.valueOf(dimensionId));

            try {
                // The form is switched to edit status and closed only if the cube sync succeeds;
                // on failure it stays open and shows the error.
                syncOlapData();
                getView().setStatus(OperationStatus.EDIT);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MetricMemberEdit_3", "epm-eb-formplugin"));
                getView().close();
            } catch (Exception ex) {
                log.error("syncOlapData-error", ex);
                getView().showTipNotification(ex.getMessage());
            }
        }
    }

    /**
     * Copies the saved member into the cube when Shrek is enabled. A Member is built from the
     * form's id, number, dseq, aggregation operator and aggregation flag, and is added to every
     * dataset of the metric dimension. In edit status the same member is then also sent through
     * updateCubeMember. dseq and aggoprt must be non-null, since they are parsed and converted
     * directly.
     */
    private void syncOlapData() {
        long modelId = getModelId();
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        if (ShrekOlapServiceHelper.isStartShrek()) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, SysDimensionEnum.Metric.getNumber());
            Member metric = new Member();
            metric.setId(Long.parseLong(getModel().getValue("id").toString()));
            metric.setNumber(getModel().getValue("number").toString());
            metric.setSeq(Integer.parseInt(getModel().getValue("dseq").toString()));
            metric.setAggType(getModel().getValue("aggoprt").toString());
            metric.setHasAgg((Boolean)getModel().getValue(ISAGG));
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets,
                    SysDimensionEnum.Metric.getNumber(), Collections.singletonList(metric), ShrekConfigServiceHelper.getDefaultConfig(model));
            if(isEditStatus()) {
                ShrekOlapServiceHelper.updateCubeMember(Model.of(model), datasets,
                        SysDimensionEnum.Metric.getNumber(), metric, ShrekConfigServiceHelper.getDefaultConfig(model));
            }
        }
    }

    public boolean isEditStatus() {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * For a new member, attaches it under the model's Metric root node and fills the creation
     * fields. The root is created if missing. Modifier and modify time are refreshed on every
     * save.
     */
    private void setDeaultValue() {
        OperationStatus os = getView().getFormShowParameter().getStatus();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        IDataModel iDataModel = this.getModel();
        if (OperationStatus.ADDNEW.equals(os)) {
            QFilter qf1 = new QFilter("model", "=", getModelId());
            QFilter qf2 = new QFilter("number", "=", "Metric");
            DynamicObject object = QueryServiceHelper.queryOne(
                    "epm_metricmembertree", "id", new QFilter[]{qf1, qf2});

            // reAddRootMetric saves a new root and its first returned object serves as the parent.
            if (object == null) {  //没有度量树的root节点，补充
                object = (DynamicObject)this.reAddRootMetric()[0];
            }

            // The long number is the root code plus "!" plus the member code. Example: "Sales01"
            // gives "Metric!Sales01". Level 2 marks a direct child of the root.
            StringBuilder sb = new StringBuilder("Metric!");  //度量根节点确定
            sb.append(iDataModel.getValue("number"));
            iDataModel.setValue("longnumber", sb.toString());
            iDataModel.setValue("level", 2);
            iDataModel.setValue("membersource", MemberSourceEnum.ADD.getIndex());
            iDataModel.setValue("status", "C");
            iDataModel.setValue("enable", "1");
            iDataModel.setValue("creator", userId);
            iDataModel.setValue("createtime", now);
            long parentId = object.getLong("id");
            iDataModel.setValue("parent", parentId);
            // The sequence comes from DimensionServiceHelper.getDSeq for the root's children in
            // epm_metricmembertree; syncOlapData later parses it.
            iDataModel.setValue("dseq", DimensionServiceHelper.getDSeq(parentId, "epm_metricmembertree"));
        }

        iDataModel.setValue("modifytime", now);
        iDataModel.setValue("modifier", userId);
    }

    /**
     * Creates and saves the Metric root node of the metric tree, with a new global id, the model
     * id, and the dimension id taken from the page cache. Returns the saved objects, and
     * setDeaultValue uses the first one.
     */
    private Object[] reAddRootMetric() {
        DynamicObject metricDynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_metricmembertree");
        metricDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        metricDynamicObject.set("number", "Metric");
        metricDynamicObject.set("status", "C");
        metricDynamicObject.set("creator", UserUtils.getUserId());
        metricDynamicObject.set("modifier", UserUtils.getUserId());
        metricDynamicObject.set("enable", "1");
        metricDynamicObject.set("createtime", TimeServiceHelper.now());
        metricDynamicObject.set("modifytime", TimeServiceHelper.now());
        metricDynamicObject.set("masterid", "0");
        metricDynamicObject.set("disabler", "0");
        metricDynamicObject.set("disabledate", null);

        metricDynamicObject.set("model", getModelId());
        metricDynamicObject.set("dimension", getPageCache().get("dimensionId"));

        return SaveServiceHelper.save(new DynamicObject[]{ metricDynamicObject });
    }

    /**
     * Returns 0 when the page cache has no model id yet, for example before afterCreateNewData or
     * afterLoadData has stored it.
     */
    @Override
    public Long getModelId() {
        Long model = 0L;
        String modelId = getPageCache().get(MODEL);
        if(modelId != null) model = Long.valueOf(modelId);
        return model;
    }

    /**
     * Looks up the model's dimension numbered "Metric" and returns its id as a string, or null
     * when the model has none.
     */
    private String getDimensionId() {
        QFilter qf1 = new QFilter("model", "=", getModelId());
        QFilter qf2 = new QFilter("number", "=", "Metric");
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qf1, qf2});
        if(dimension == null) {
            return null;
        }
        return dimension.getString("id");
    }

    /**
     * Scans every member of this dimension in the model and throws KDBizException when one already
     * has the same number, ignoring case. Example: "abc" is rejected if "ABC" exists. The
     * exception aborts the save in beforeDoOperation.
     */
    private void checkNumberOnly() {
        String number = (String)this.getModel().getValue("number");
        Long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSIONID));

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("dimension", "=", dimensionId);

        // try-with-resources closes the DataSet even when the duplicate exception is thrown inside
        // the loop.
        try (DataSet ds =
                     QueryServiceHelper.queryDataSet("queryMemberNumber",
                             getBizEntityNumber(), "id,number", qFilter.toArray(), null)) {

            if(ds != null) {
                for (Row row : ds) {
                    if (number.equalsIgnoreCase(row.getString("number"))) {
                        throw new KDBizException(
                                ResManager.loadResFormat("内码“%1”已存在于该体系中。",
                                        "DimensionMemberSaveValidator_23", "epm-eb-cube", number));
                    }
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // doImport and doexport return true to stop further handling; doexport does so when the
        // member is unsaved.
        switch (itemKey) {
            case "btn_addrow":
                newAddAccountRow();
                break;
            case "btn_import":
                if (doImport()) return;
                break;
            case "btn_export":
                if (doexport()) return;
                break;
            default:
                break;
        }

        String modelId = getPageCache().get(MODEL);
        // After any toolbar click on an enum metric, every grid row is stamped with the model id
        // and the Metric dimension id from the model cache.
        if (MetricDataTypeEnum.ENUM.getIndex().equals(getModel().getValue(DATA_TYPE))) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENUMENTRYENTITY);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
            Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();
            for(DynamicObject doc:entryEntity){
                doc.set("enummodel", modelId);
                doc.set("dimid", numberId);
            }

        }

    }

    /**
     * Opens the shared import form as a modal dialog, configured for metric enum values and
     * carrying the MetricEnumImport plugin. On close, closedCallBack receives the rows under
     * refreshMemberCloseBack and passes them to handleImportData. Always returns false.
     */
    private boolean doImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam(DIMENSIONID,getDimensionId());
        showParameter.setCustomParam("dimensionNumber", "metric_enum");
        showParameter.setCustomParam("dimensionName", ResManager.loadKDString("度量枚举","DimMemberExportBasePlugin_19","epm-eb-cube",new Object[0]));
        showParameter.setCustomParam("memberKey", "metric_enum");
        showParameter.setCustomParam("isSysDim","0");
        long viewId = 0L;
        showParameter.setCustomParam("viewId",viewId);
        String name=ResManager.loadKDString("度量枚举值", "MetricMemberEdit_19", "epm-eb-formplugin");
        showParameter.setCaption(ResManager.loadResFormat("%1 - 导入","DimensionManagerList_43","epm-eb-formplugin",name));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        String pluginClassName = "kd.epm.eb.formplugin.importplugin.MetricEnumImport";
        if (StringUtils.isNotEmpty(pluginClassName)) {
            showParameter.addCustPlugin(pluginClassName);
            CloseCallBack callBack = new CloseCallBack(this, "refreshMemberCloseBack");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }

        return false;
    }

    /**
     * Exports the enum values of the saved member through the metric_enum export plugin and
     * downloads the file when a URL comes back. An unsaved member returns true after a tip. The
     * export log entry is written even when no URL is returned. KDBizException is rethrown, and
     * other errors go to dealException.
     */
    private boolean doexport() {
        try {
            long id = Long.parseLong(getModel().getValue("id").toString());

            if (IDUtils.isNull(id)) {
                getView().showTipNotification(ResManager.loadKDString("请先保存后再进行导出操作。","MetricMemberEdit_15","epm-eb-formplugin",new Object[0]));
                return true;
            }

            Long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSIONID));

            DimMemberExportBasePlugin exportBase = DimensionFactory.getDimMemExportPlugin("metric_enum", getModelId(),
                    dimensionId, 0L, SysDimensionEnum.Metric.getNumber(), 0L, id);
            String url = exportBase.exportData();
            if (StringUtils.isNotEmpty(url)) {
                POIUtils.downloadFile(getView(), url);
            }

            MultiLangEnumBridge opName = new MultiLangEnumBridge("度量枚举值导出", "MetricMemberEdit_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("度量枚举值导出成功。", "MetricMemberEdit_17", "epm-eb-formplugin");

            writeLog(null, "export", opName, opDesc, null);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            CommonServiceHelper.dealException(getView(), "memberExportAction-error", ex);
        }

        return false;
    }


    private void newAddAccountRow(){
    	// Adds one empty row inside an init block, then refreshes the grid.
    	getModel().beginInit();
        getModel().createNewEntryRow(ENUMENTRYENTITY);
    	getModel().endInit();
        getView().updateView(ENUMENTRYENTITY);
    }
    
    /**
     * Validates the enum grid before save and returns false at the first error, after showing a
     * tip and changing nothing. Fully blank rows are dropped. Rows with only code or only name
     * fail. Codes and names must be free of '@' and ';' and unique (case-sensitive). Valid rows
     * get model and dimension references. Example: rows (A,x), (blank,blank), (B,y) delete index 1
     * and leave two rows. More than 5000 remaining rows fail.
     */
    public boolean enumDataHandle(String modelId){
    	//枚举字段输入校验
    	DynamicObjectCollection entryEntity=getModel().getEntryEntity(ENUMENTRYENTITY);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_model");
        DynamicObject dimensionDoc = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dynamicObject.set("id",modelId);
        dimensionDoc.set("id",numberId);
        // Counting blank rows first sizes the index array exactly, so every slot is filled by the
        // loop.
        Long count = entryEntity.stream().filter(e -> StringUtils.isEmpty(e.getString("enumname")) && StringUtils.isEmpty(e.getString("enumnumber"))).count();
        int[] dels = new int[Integer.parseInt(count.toString())];
        int j=0;
        //整行为空的行，直接删除。如果存在某一列为空，则校验不通过
        Set<String> numbers = Sets.newHashSetWithExpectedSize(entryEntity.size());
        Set<String> names = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for(int i=0; i<entryEntity.size(); i++) {
        	DynamicObject entry = entryEntity.get(i);
        	String number = entry.getString("enumnumber");
            String name = entry.getString("enumname");
            //整行为空的行，直接删除
            if(StringUtils.isEmpty(name) && StringUtils.isEmpty(number)) {
            	dels[j]=i;
            	j++;
            }else {
            	if(StringUtils.isEmpty(number)) {
    	        	getView().showTipNotification(ResManager.loadKDString("枚举值编码不能为空。","MetricMemberEdit_8","epm-eb-formplugin",new Object[0]));
    	        	return false;
        		}else if(StringUtils.isEmpty(name)){
        			getView().showTipNotification(ResManager.loadKDString("枚举值名称不能为空。","MetricMemberEdit_9","epm-eb-formplugin",new Object[0]));
    	        	return false;
        		}else if(!checkNumberAndName(number) || !checkNumberAndName(name)){
        			getView().showTipNotification(ResManager.loadKDString("编码或名称不能出现@;符号。", "MetricMemberEdit_21", "epm-eb-formplugin"));
        			return false;
        		}
            	//校验number、name重复性
            	if (!numbers.add(number)) { // 编码重复
                    getView().showTipNotification(ResManager.loadResFormat("枚举值编码“%1”不可重复。","MetricMemberEdit_10","epm-eb-formplugin",number));
                    return false;
                }
                if (!names.add(name)) { //名称重复
                    getView().showTipNotification(ResManager.loadResFormat("枚举值名称“%1”不可重复。","MetricMemberEdit_11","epm-eb-formplugin",name));
                    return false;
                }
            	entry.set("enummodel", dynamicObject);
                entry.set("dimid", dimensionDoc);
            }
        }
        // Blank rows are deleted only after every row has passed, so a failing grid keeps its
        // blank rows.
        getModel().deleteEntryRows(ENUMENTRYENTITY,dels);
        getView().updateView(ENUMENTRYENTITY);
    	//枚举值数量限制校验
    	int size = getModel().getEntryEntity(ENUMENTRYENTITY).size();
    	if(size > 5000){
    		getView().showTipNotification(ResManager.loadKDString("枚举数量超过限制值5000，不允许保存。","MetricMemberEdit_22","epm-eb-formplugin",new Object[0]));
    		return false;
    	}
        return true;
    }


	/**
	 * Only the import dialog's close action is handled; other action ids are ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		 Object returnData = closedCallBackEvent.getReturnData();
		 String actionId = closedCallBackEvent.getActionId();
		 switch (actionId) {
		 	case "refreshMemberCloseBack":
			 	handleImportData(returnData);
			 	break;
		 	default:
		 		break;
		 }
	}

    /**
     * Merges rows returned by the import dialog, each a map with "number" and "name", into the
     * grid. An imported code already in the grid only renames that row, and new codes are appended
     * after the existing rows. Example: grid [A:a, B:b] plus import [B:b2, C:c] gives [A:a, B:b2,
     * C:c]. Return data that is not an ArrayList is ignored, and an empty list shows a tip.
     */
    private void handleImportData(Object returnData) {
        if (returnData instanceof ArrayList) {
            List<Map<String,String>> importData = (List<Map<String, String>>) returnData;
            if(CollectionUtils.isNotEmpty(importData)) {
            	
            	//获取当前界面已有数据并转换为list
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENUMENTRYENTITY);
                List<Map<String,String>> pageData = new ArrayList<>(16);
                //list下标与number对应，用于快速校检直接定位取值
                List<String> key = new ArrayList<>(16);
                int index = 0;
                for (DynamicObject dynamicObject : entryEntity) {
                	Map<String,String> temp = new HashMap<>(2);
                	temp.put("name", dynamicObject.getString("enumname"));
                	temp.put("number", dynamicObject.getString("enumnumber"));
                	pageData.add(temp);
                	
                	// key keeps the same positions as pageData, so indexOf on a code gives the row
                	// whose name to overwrite; with repeated codes the first row wins.
                	key.add(index, dynamicObject.getString("enumnumber"));
                	index++;
                }
                List<Map<String,String>> mergeResult = new ArrayList<>(16);
                List<Map<String,String>> needRemove = new ArrayList<>(16);
                //已有数据和导入数据合并
                if(CollectionUtils.isNotEmpty(pageData)) {
                	// mergeResult is the same list as pageData, so the in-place renames below show
                	// up in the result.
                	mergeResult = pageData; //导入数据应在pageData后面
                	int index1;
                	for (Map<String, String> importDatum : importData) {
                		//获取导入数据number
                		String number = importDatum.get("number");
                		index1 = key.indexOf(number);
                		//找到相同编码
                		if(index1 >=0) {
                			//同时存在，更新name
                			pageData.get(index1).put("name", importDatum.get("name"));
                			//记录需从importData中移除的数据
                			needRemove.add(importDatum);
                		}
					}
                	//移除importData已经存在数据
                	if(CollectionUtils.isNotEmpty(needRemove)) {
                		// After this, importData holds only the new codes, which is what decides
                		// how many rows to add.
                		importData.removeAll(needRemove);
                	}
                	mergeResult.addAll(importData);
                }else {
                	//已有数据为空的情况，直接以importData作为merge结果
                	mergeResult = importData;
                }
                if (CollectionUtils.isNotEmpty(mergeResult)) {
                    getModel().beginInit();
                    if(CollectionUtils.isNotEmpty(importData)) {
                    	// Only the new codes need rows; the existing rows are reused and
                    	// overwritten in order with the merged values.
                    	getModel().batchCreateNewEntryRow(ENUMENTRYENTITY, importData.size());
                    }
                    for (int i = 0; i < mergeResult.size(); i++) {
                        getModel().getEntryRowEntity(ENUMENTRYENTITY,i).set("enumnumber", mergeResult.get(i).get("number"));
                        getModel().getEntryRowEntity(ENUMENTRYENTITY,i).set("enumname", mergeResult.get(i).get("name"));
                    }
                    getModel().endInit();
                    getView().updateView(ENUMENTRYENTITY);
                }
            } else {
            	getView().showTipNotification(ResManager.loadKDString("导入数据为空。", "MetricMemberEdit_20", "epm-eb-formplugin"));
            }
        }
    }
    
    /**
     * Returns true only for a non-empty string that contains neither '@' nor ';'. Example: "A01"
     * passes, while "A;01" and "" fail.
     */
    private boolean checkNumberAndName(String string) {
		Pattern pattern = Pattern.compile("^[^@;]+$");
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}
}
