package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())){
			// The row-count limit is checked before any other validation, so an oversized entry
			// list is rejected without running the number check or the per-row clean-up below.
			if(getModel().getEntryRowCount("entryentity") > DimMappingImportUtils.MAX_SIZE) {
				getView().showTipNotification(
						ResManager.loadResFormat(
								"维度成员映射保存失败，保存后的分录数超过%1万。",
								"DimMappingImportPlugin_72",
								"epm-eb-formplugin",
								DimMappingImportUtils.MAX_SIZE /10000)
				);
				args.setCancel(true);
				return;
			}
			// A failed validate() only marks the operation cancelled and does not return, so the
			// number-rule check below still runs and may show a second tip.
			if (!validate()) {
				args.setCancel(true);
			}
			String tips =  NumberCheckUtils.checkNumberRule(getModel().getValue("number").toString());
			if (StringUtils.isNotEmpty(tips)) {
				getView().showTipNotification(tips);
				args.setCancel(true);
				return;
			}

			// These steps rewrite model values before the save proceeds, so the saved data carries
			// the normalised flag, the looked-up base data names and the cleared unused fields.
			setExitNoLeafValue();
			setbusinessbaseDataNameValue("businessbasedata","businessbasedataname");
			setbusinessbaseDataNameValue("businessbasedataext","businessbasedatanameext");
			setMorebusnessData();
			clearMappingChache();
			clearNoneValue();

			// The parent is notified before the save runs, so it hears of the update even if the
			// save later fails.
			getView().returnDataToParent("updata");
			setEntryEntityWildcardForm();
		}
	}

	/**
	 * 清除没有辅助成员的行的辅助基础资料类别
	 */
	private void clearNoneValue() {

		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");

		int rowCount = getModel().getEntryRowCount( "entryentity");

		for (int i = 0; i < rowCount; i++) {
			String showbizmemberext = (String)entryentity.getModel().getValue("showbizmemberext", i); //辅助基础资料
			if(StringUtils.isEmpty(showbizmemberext)){
				entryentity.getModel().setValue("assistmorebussdata", null, i);
			}
		}

		getView().updateView("entryentity");
		setRangeEnable();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())){//执行保存操作
			if (args.getOperationResult().isSuccess()){
				this.getView().setEnable(Boolean.FALSE, "number");
				setEntryEntityWildcardForm();
				setRangeEnable();

				//清除参数调整缓存 --不是业务模型不用调用
				if(CommonUtils.hasBusinessModel(getModelId())
						&& ControlParamsSettingUtil.isAdjustByMapping(getModelId(), getBussModelId())) {
					CacheServiceHelper.clearCacheNotLeafMemberMapping(getModelId(), getBussModelId());
				}
			}

		} else if ("refreshop".equals(operate.getOperateKey())){ //同步成员信息
			sysncBaseDataInfo();

			// The refresh operation saves the whole data entity again right after syncing, so
			// synced member information is persisted without a separate user save.
			OperationServiceHelper.executeOperate("save",
					"eb_dimmembermapping",
					new DynamicObject[]{this.getModel().getDataEntity(true)},
					OperateOption.create()
			);
		}
	}

	private void setMorebusnessData() {

		// Init mode wraps these writes, so clearing the fields does not raise property-changed
		// handling.
		getModel().beginInit();
		Object value = getModel().getValue("usemorebussdata");
		if (value != null) {
			int entryentity = getModel().getEntryRowCount("entryentity");

			if(!(boolean)value) {
				if (entryentity > 0) {
					// When multiple base data is off, "morebussdata" is cleared in every entry row
					// starting at row 0; with no rows there is nothing to clear, hence the count
					// check.
					getModel().setValue("morebussdata",null,0,entryentity);
				}
			}else {
				// When multiple base data is on, the single header base data is cleared so only
				// the per-row values remain.
				getModel().setValue("businessbasedata",null);
			}
		}
		getModel().endInit();
	}

	/**
	 * 是否启用多基础资料
	 */
	private boolean useMorebussData() {
		Object value = getModel().getValue("usemorebussdata");
		if (value != null && (boolean)value) {
			return true;
		}
		return false;
	}

	/**
	 * 取多基础资料分录中的资料
	 */
	public String getBussdataNumber() {
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();

		// With no selected row, row 0 is used, so an empty grid or no selection still reads the
		// first row.
		int rowIndex = 0;
		if (selectRows.length != 0) {
			rowIndex = selectRows[0];
		}
		Object value = this.getModel().getValue("morebussdata", rowIndex);
		if (value == null) {
			throw new KDBizException(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin"));
		}
		// Concatenating with an empty string turns the stored value into its string form.
		return value + "";
	}



	/**
	 * 取辅助基础资料类别编码
	 */
	public String getASssistDataNumber() {
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();

		int rowIndex = 0;
		if (selectRows.length != 0) {
			rowIndex = selectRows[0];
		}
		String value = (String)this.getModel().getValue("assistmorebussdata", rowIndex);
		if (StringUtils.isEmpty(value)) {
			throw new KDBizException(ResManager.loadKDString("请选择辅助基础资料类别。", "DimMemberMappingPlugin_58", "epm-eb-formplugin"));
		}
		return value + "";
	}

	private void clearMappingChache() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		//编辑缓存
		if (formShowParameter.getStatus().getValue() == OperationStatus.EDIT.getValue()) {
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			if (pkId != null && !pkId.toString().isEmpty()) {
				// The pk id is expected to be numeric text; a non-numeric value would throw
				// NumberFormatException.
				BgMemMappingServiceHelper.clearCacheByMapping(Long.parseLong(pkId.toString()));
			}
		}
	}

	/**
	 * 绑定代出非叶子成员
	 */
	private void setExitNoLeafValue() {
		getModel().beginInit();
		Boolean value = (Boolean)getModel().getValue("isexitnoleaf");
		// The value is unboxed, so a null "isexitnoleaf" throws NullPointerException; otherwise
		// the same value is written back inside init mode.
		if (!value) {
			getModel().setValue("isexitnoleaf", false);
		}
		else {
			getModel().setValue("isexitnoleaf", true);
		}
		getView().updateView("isexitnoleaf");
		getModel().endInit();
	}



	private void setbusinessbaseDataNameValue(final String key, final String setValue) {
		Object s = getModel().getValue(key);
		if (s != null && !s.toString().isEmpty()) {
			// At most one row is fetched, so only the first registered base name for the field is
			// used; if none matches, the target name field is left unchanged.
			try (DataSet rows = QueryServiceHelper.queryDataSet("basedatafield", "eb_registmappingbill", "basename", new QFilter[] { new QFilter("basedatafield", "=", getModel().getValue(key)) }, "", 1)) {
				if (rows != null) {
					Iterator<Row> memberIt = rows.iterator();
					while (memberIt.hasNext()) {
						Row memberRow = memberIt.next();
						String basename = memberRow.getString("basename");
						this.getModel().setValue(setValue, basename);
					}
				}
			}
		}
		else {
			// An empty key value clears the paired name field so a stale name is not saved.
			this.getModel().setValue(setValue, null);
		}
	}


	private boolean getAssistDataValue(final String key) {
		// The field is cast to a primitive boolean, so a null value throws NullPointerException.
		return (boolean)getModel().getValue(key);
	}



	/**
	 * get current select model
	 */
	protected DynamicObject getSelModel() {
		return (DynamicObject) getModel().getValue("model");
	}

	/**
	 * check model
	 */
	protected boolean checkModel(boolean showTip) {
		boolean re = true;
		DynamicObject model = getSelModel();
		if (model == null) {
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingPlugin_7", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * get dimension
	 */
	protected String getSelDimension() {
		return (String) getModel().getValue("dimnumber");
	}

	/**
	 * check dimension select
	 */
	protected boolean checkDimension(boolean showTip) {
		boolean re = true;
		String dimension = getSelDimension();
		if (StringUtils.isEmpty(dimension)) {
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimMemberMappingPlugin_8", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * get biz base data
	 */
	protected String getSelBizBaseData() {
		return (String) getModel().getValue("businessbasedata");
	}

	/**
	 * check biz base data
	 */
	protected boolean checkBizBaseData(boolean showTip) {
		boolean re = true;
		String bizBaseData = getSelBizBaseData();
		if (StringUtils.isEmpty(bizBaseData)) {  //没有传入基础资料
			// An empty single base data is accepted when multiple base data is in use, since the
			// values then live in the entry rows.
			if (useMorebussData()) {
				return true;
			}
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * 校验辅助基础资料
	 */
	protected boolean checkBizBaseDataExt(boolean showTip) {
		boolean re = true;
		boolean value = getAssistDataValue("useassistdata");
		if (value) {
			// Without showTip the check passes whenever assistant data is enabled, so silent
			// checks never block on a missing assistant base data.
			if (!showTip) {
				return true;
			}
			if (getAssistDataValue("usemoreassistdata")) {
				return true;
			}
			Object businessDataExt = getModel().getValue("businessbasedataext");
			if (businessDataExt == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料。", "DimMemberMappingPlugin_38", "epm-eb-formplugin"));
				re = false;
			}
		}
		return re;
	}

	/**
	 * check input
	 */
	protected boolean checkSelect(boolean showTip) {
		return checkModel(showTip) && checkDimension(showTip) && checkBizBaseData(showTip) && checkBizBaseDataExt(showTip);
	}

	/**
	 * load the model's dimensions into the dimension combo
	 */
	protected void initDimension(DynamicObject model) {
		if (model == null) {
			return;
		}
		boolean bgmdOrbgModel = CommonUtils.hasBusinessModel(getModelId());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		boolean ebModel = false;
		if(modelCacheHelper != null){
			ebModel = modelCacheHelper.getModelobj().isModelByEB();
		}
		List<String> businessModel = null;
		DataSet ds = null;
		QFilter filter = new QFilter("model", "=", model.getPkValue());
		if (bgmdOrbgModel) {
			// A business-type model with no business model id selected loads no dimensions at all,
			// leaving the combo unchanged.
			if(getBussModelId() == 0) return;
			businessModel = getBusinessModel(String.valueOf(getModelId()),getBussModelId());
		}

		ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number", filter.toArray(), "dseq");
		try {
			if (ds != null) {
				Row row = null;
				Map<String, String> dimensionMap = new HashMap(16);
				List<ComboItem> items = new ArrayList<>(16);
				ComboItem item = null;
				while (ds.hasNext()) {
					row = ds.next();
					if (exclude.contains(row.getString("number"))) {
						continue;
					}
					// In a business model only dimensions listed for that business model are
					// offered; otherwise every non-excluded dimension is offered.
					if (businessModel == null || !bgmdOrbgModel || businessModel.contains(row.getString("id"))) {
						// The change-type dimension is hidden for EB models.
						if (ebModel && SysDimensionEnum.ChangeType.getNumber().equals(row.getString("number"))) {
							continue;
						}
						item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
						items.add(item);
						dimensionMap.put(row.getString("number"), row.getString("name"));
					}

				}
				ComboEdit control = (ComboEdit) getControl("dimnumber");
				control.setComboItems(items);
				// The number-to-name map is cached in the page so updateDimName can resolve a name
				// later without another query.
				this.getPageCache().put("dim_cache", SerializationUtils.serializeToBase64(dimensionMap));
			}

		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * 取业务维度
	 * @param modelid  bgmd 模型id
	 * @param bussnessmodelId  业务模型id
	 */
	private List<String> getBusinessModel(String modelid, Long bussnessmodelId) {

		DynamicObject model = ModelUtils.getModel(Long.parseLong(modelid));
		List<String> dimId = new ArrayList<>(16);
		// Only BGMD and BG report types have controlled dimensions; other types return an empty
		// list, which then filters out every dimension.
		if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))) {
			DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{new QFilter("model", "=",model.getLong("id")).and("businessmodel","=",bussnessmodelId)});

			for (DynamicObject dynamicObject : query) {
				dimId.add(dynamicObject.getString("entryentity.dimensionid"));
			}
		}
		return dimId;
	}

	/**
	 * 取映射对象
	 */
	protected DynamicObject getDimMapping(PropertyChangedArgs e) {
		if (e == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
			return null;
		}
		return e.getChangeSet()[0].getDataEntity();
	}

	/**
	 * update dimension name and clear the member mapping lines
	 */
	protected void initDimMember(DynamicObject dimMapping) {

		updateDimName(dimMapping);

		if (checkSelect(false)) {
			int count = getModel().getEntryRowCount("entryentity");
			// A single row with neither a dimension member nor a business member counts as empty,
			// so no confirmation is asked before clearing it.
			if (count == 1) {
				DynamicObject entry = getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null) {
					count = 0;
				}
			}
			if (count > 0) {
				// A non-empty entry list is cleared only after the user confirms, through the
				// "dim_clear_line" callback.
				getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_10", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dim_clear_line", this));
			} else {
				clearLine();
			}
		} else {
			clearLine();
		}
	}

	/**
	 * 根据维度编码更新维度名称
	 */
	protected void updateDimName(DynamicObject dimMapping) {
		if(dimMapping == null) return;
		String dimNumber = dimMapping.getString("dimnumber");
		if (StringUtils.isNotEmpty(dimNumber)) {
			String dimCacahe = (String) getPageCache().get("dim_cache");
			if (dimCacahe != null) {
				Map<String, String> dimensionMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(dimCacahe);
				// A number missing from the cache, or a missing cache, leaves "dimname" unchanged.
				if (dimensionMap != null && dimensionMap.containsKey(dimNumber)) {
					getModel().setValue("dimname", dimensionMap.get(dimNumber));
				}
			}
		}
	}


}
