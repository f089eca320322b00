/*
 * Backs the list of budget control dimension settings (eb_bgmcontroldimension records), with
 * toolbar actions to add, edit, refresh and delete them. Add and edit open a modal
 * eb_bgmcontroldimension form whose "addnew" close callback refreshes the list and reports
 * duplicated organisation assignments. Delete goes through an OK/Cancel confirm, with the page
 * cache carrying the check flag across that round trip; the optional check takes blocked rows out
 * of the selection before the deletion runs in one transaction. A custom list data provider fills
 * the controldim and orgrange columns of each loaded page from dimension, entry and
 * organisation-range queries.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 功能描述: 预算控制维度设置列表
 */
public class BgmControldinemsionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {

	private static final String ADDNEW = "tblnew";
	private static final String BILLLIST = "billlistap";
	/**
	 * Dimension numbers left out of the controldim column for EB-type models; the list is static
	 * and shared by every instance of the plugin.
	 */
	private static List<String> NONEDDDIM = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.InternalCompany.getNumber(),
			SysDimensionEnum.Process.getNumber(),SysDimensionEnum.DataType.getNumber());
	/**
	 * Page-cache key that holds the clicked toolbar item only while super.beforeItemClick runs, so
	 * getModelId can tell an add-new click from others.
	 */
	private static final String CACHE_ITEM_KEY = "cache_itemKey";

	@Override
	public void initialize() {
		super.initialize();
		this.getView().addCustomControls(new String[]{"model"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbarap"});
		BillList billList = this.getControl(BILLLIST);
		billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Put before and removed after the super call, so getModelId sees the key only during that
		// call; later calls fall back to the focused row.
		this.getPageCache().put(CACHE_ITEM_KEY, evt.getItemKey());
		super.beforeItemClick(evt);
		this.getPageCache().remove(CACHE_ITEM_KEY);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case ADDNEW:
				// A null id makes openPage take the add-new path, which asks BgControlUtils for
				// the model instead of reading it from a row.
				this.openPage(null);
				OperationLogUtil.log(this.getBizAppId(), getBizEntityNumber(), null, "tblnew",
						new MultiLangEnumBridge("新增", "BgmControldinemsionListPlugin_19", "epm-eb-formplugin"), new MultiLangEnumBridge("新增成功", "BgmControldinemsionListPlugin_20", "epm-eb-formplugin"), null);
				break;
			case "tblrefresh":
				this.refreshBillList();
				break;
			case "tbldel":
				// true runs checkDelBillList before deleting; the "dete_hide" item below passes
				// false and deletes every selected row without that check.
				this.delControlDim(true);
				break;
			case "modifer":
				this.modifer();
				OperationLogUtil.log(this.getBizAppId(), getBizEntityNumber(), null, "modifer",
						new MultiLangEnumBridge("修改", "BgmControldinemsionListPlugin_21", "epm-eb-formplugin"), new MultiLangEnumBridge("修改成功", "BgmControldinemsionListPlugin_22", "epm-eb-formplugin"), null);
				break;
			case "dete_hide":
				this.delControlDim(false);
				break;
			default:
				break;
		}

	}

	/**
	 * Edits the focused row, but only when no more than one row is selected; otherwise it shows a
	 * tip and opens nothing.
	 */
	private void modifer() {
		BillList list = this.getControl(BILLLIST);
		Long id = (Long) list.getFocusRowPkId();
		if (id == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录。", "BgmControldinemsionListPlugin_0", "epm-eb-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = list.getSelectedRows();
		if (rows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行修改。", "BgmControldinemsionListPlugin_14", "epm-eb-formplugin"));
			return;
		}
		this.openPage(String.valueOf(id));
	}

	/**
	 * Does no deleting itself: it stores the flag as the string "true" or "false" under "isCheck"
	 * and asks for confirmation, and confirmCallBack does the work under the "delete" callback id.
	 */
	private void delControlDim(boolean ischenck) {
		BillList billList = this.getControl(BILLLIST);
		ListSelectedRowCollection rows01 = billList.getSelectedRows();
		if (rows01.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "BgmControldinemsionListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		this.getPageCache().put("isCheck", String.valueOf(ischenck));
		this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据。", "BgmControldinemsionListPlugin_3", "epm-eb-formplugin"),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
	}

	/**
	 * Opens the edit form for an id, or the add-new form for an empty id; either way the chosen
	 * model id goes in as the KEY_MODEL_ID custom parameter.
	 */
	private void openPage(String id) {
		Long modelId = 0L;
		if (StringUtils.isEmpty(id)) {
			modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist", this.getView());
		} else {
			modelId = this.getModelId();
		}
		// A model id of 0 means no model could be resolved, so only a tip is shown and no form
		// opens.
		if (modelId == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgmControldinemsionListPlugin_4", "epm-eb-formplugin"));
		} else {
			FormShowParameter parameter = null;
			HashMap<String, Object> params = new HashMap<>(16);
			params.put("KEY_MODEL_ID", modelId);
			if (StringUtils.isNotEmpty(id)) {
				HashMap<String, Object> openParameter = new HashMap<>(16);
				openParameter.put("formId", "eb_bgmcontroldimension");
				openParameter.put("pkId", id);
				parameter = FormShowParameter.createFormShowParameter(openParameter);
				parameter.setStatus(OperationStatus.EDIT);
			} else {
				parameter = new FormShowParameter();
				parameter.setStatus(OperationStatus.ADDNEW);
				parameter.setFormId("eb_bgmcontroldimension");
			}
			// The custom caption is set only for models that CommonUtils.isBgmdModel rejects; the
			// others keep the form's own caption.
			if (!CommonUtils.isBgmdModel(modelId)) {
				parameter.setCaption(ResManager.loadKDString("费用预算控制维度", "BgmControldinemsionListPlugin_5", "epm-eb-formplugin"));
			}
			parameter.setCustomParams(params);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The "addnew" action id is used for both add and edit, so closedCallBack handles both
			// the same way.
			CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
			parameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(parameter);
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);// 取消默认的打开动作，改由本插件打开
		BillList billList = (BillList) this.getControl(BILLLIST);
		Long focusRowPkId = (Long) billList.getFocusRowPkId();
		upgradeIntercept(this.getView(), "");
		String entityId = this.getView().getEntityId();
		// A result of 0 counts as no permission, but the user can still open the record if they
		// hold root permission on the focused row's model.
		int itemPermission = this.checkItemPermission(this.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityId, "4715a0df000000ac");
		if (itemPermission == 0 && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "ControlVersionListPlugin_23", "epm-eb-formplugin"));
		} else {
			this.openPage(IDUtils.toString(focusRowPkId));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.refreshBillList();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		// Any return data that is a non-empty list is shown as one message, its items joined by
		// CRLF, after the list is refreshed.
		if ("addnew".equals(key)) {
			this.refreshBillList();
			if (evt.getReturnData() instanceof List && CollectionUtils.isNotEmpty((List)evt.getReturnData())){
				List<String> returnData = (List<String>) evt.getReturnData();
				this.getView().showMessage(ResManager.loadKDString("以下组织预算控制维度分配重复，对应组织或其上下级组织已分配预算控制维度，请检查。",
						"BgmControldinemsionPlugin_24", "epm-eb-formplugin"), StringUtils.join(returnData,"\r\n"), MessageTypes.Default);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String confirmId = messageBoxClosedEvent.getCallBackId();
		if ("delete".equals(confirmId)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				BillList billList01 = this.getControl(BILLLIST);
				ListSelectedRowCollection rows01 = billList01.getSelectedRows();
				// Taken before checkDelBillList, which removes blocked rows from this same
				// collection, so the later size difference gives the failure count.
				int allNum = rows01.size();
				List<String> errorInfos = new ArrayList<>(16);
				// The cached flag is compared as a string, so only the exact value "true" turns
				// the check on.
				if (StringUtils.equals(this.getPageCache().get("isCheck"), "true")) {
					errorInfos = this.checkDelBillList(rows01);
				}
				// Skipped when the check removed every selected row, in which case only the error
				// summary below is shown.
				if (rows01.size() > 0) {
					// The delete and the success log run in one required transaction; on any
					// exception it is marked for rollback, a failure log is written and a
					// KDBizException with the cause's message is thrown.
					try (TXHandle th = TX.required()) {
						try {
							QFilter idqfilter = new QFilter("id", "in", rows01.getPrimaryKeyValues());
							DeleteServiceHelper.delete("eb_bgmcontroldimension", new QFilter[]{idqfilter});
							MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin");
							MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除成功。", "AbstractBasePlugin_15", "epm-eb-formplugin");
							writeLog(null, "delete", opName, opDescription, new String[]{StringUtils.join(rows01.getPrimaryKeyValues(), ",")});
							this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgmControldinemsionListPlugin_8", "epm-eb-formplugin"));
						} catch (Exception e) {
							th.markRollback();
							MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "BgmControldinemsionListPlugin_7", "epm-eb-formplugin");
							MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除失败。", "AbstractBasePlugin_16", "epm-eb-formplugin");
							writeLog(null, "delete", opName, opDescription, new String[]{StringUtils.join(rows01.getPrimaryKeyValues(), ",")});
							throw new KDBizException(ResManager.loadResFormat("删除失败%1", "BgmControldinemsionListPlugin_9", "epm-eb-formplugin", new Object[]{e.getMessage()}));
						}
					}
				}
				// Several rows with the same model and business model can produce the same
				// message, so duplicates are dropped.
				errorInfos = errorInfos.stream().distinct().collect(Collectors.toList());
				if (errorInfos.size() > 0) {
					// Example: 5 rows selected and 2 blocked gives allNum 5, sussNum 3, failNum 2.
					// The summary only appears when at least one message exists.
					int sussNum = rows01.size();
					int failNum = allNum - sussNum;
					String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条", "BgmControldinemsionListPlugin_17", "epm-eb-formplugin", new Object[]{allNum, sussNum, failNum});
					CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errorInfos,
							ResManager.loadKDString("删除结果", "BgmControldinemsionListPlugin_18", "epm-eb-formplugin"), title);
				}
				this.refreshBillList();
			}
			// Removed whether or not the user confirmed, so a stale flag cannot affect a later
			// delete.
			this.getPageCache().remove("isCheck");
		}
	}

	@NotNull
	private List<String> checkDelBillList(ListSelectedRowCollection rows01) {
		List<String> errorInfos = new ArrayList<>(16);
		QFilter qfilter = new QFilter("id", "in", rows01.getPrimaryKeyValues());
		DynamicObjectCollection docs = QueryServiceHelper.query("eb_bgmcontroldimension", "id,model.id,model.shownumber,model.name,businessmodel.id,businessmodel.number,businessmodel.name", new QFilter[]{qfilter});
		if (docs != null && !docs.isEmpty()) {
			Map<String, Boolean> hasErrorMap = new HashMap(docs.size());
			for (DynamicObject doc : docs) {
				String key = doc.getString("model.shownumber") + "!" + doc.getString("businessmodel.number");
				// New keys start as false; a key only turns true once a row in its group is
				// blocked.
				boolean isError = hasErrorMap.computeIfAbsent(key, f -> {
					return false;
				});
				if (isError) {
					rows01.removeIf(e -> {
						return doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue()));
					});
				} else {
					long modelId = doc.getLong("model.id");
					long bussModelId = doc.getLong("businessmodel.id");
					String modelName = doc.getString("model.name");
					String businessModelName = doc.getString("businessmodel.name");
					DynamicObject model = ModelUtils.getModel(modelId);
					boolean ebByModel = BizModel.isEBByModel(model);
					// EB-type models are blocked by any control record data for the model in
					// t_eb_bgcontrolrecord; other models are checked per model and business model
					// pair.
					if (ebByModel) {
						isError = SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
					} else {
						isError = BgControlUtils.hasBgControlRecord(modelId, bussModelId);
					}

					if (isError) {
						hasErrorMap.put(key, true);
						rows01.removeIf(e -> {
							return doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue()));
						});
						if (!ebByModel) {
							errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已存在控制记录，无法删除。", "BgmControldinemsionListPlugin_15", "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
						} else {
							errorInfos.add(ResManager.loadResFormat("体系“%1”已存在控制记录，无法删除。", "BgmControldinemsionListPlugin_16", "epm-eb-formplugin", new Object[]{modelName}));
						}
					}

					// Match rules and centralized schemes are checked only for rows that passed
					// the record check and whose model is neither EB nor new EB. Either one blocks
					// the row, and the message names whichever ones exist.
					if (!isError && !BizModel.isEBByModel(model) && !BizModel.isNewEBByModel(model)) {
						boolean hasMateRule = this.isHasMateRule(bussModelId);
						boolean hasCentral = this.isHasCentral(bussModelId);
						if (hasMateRule || hasCentral) {
							hasErrorMap.put(key, true);
							rows01.removeIf(e -> {
								return doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue()));
							});
							if (hasMateRule && hasCentral) {
								errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置维度匹配规则和归口管控方案，无法删除控制维度设置。", "BgmControldinemsionListPlugin_11", "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
							} else if (hasMateRule) {
								errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置维度匹配规则，无法删除控制维度设置。", "BgmControldinemsionListPlugin_12", "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
							} else if (hasCentral) {
								errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置归口管控方案，不可删除控制维度设置。", "BgmControldinemsionListPlugin_13", "epm-eb-formplugin", new Object[]{modelName, businessModelName}));
							}
						}
					}
				}
			}
		}
		return errorInfos;
	}

	/**
	 * True when any eb_centralized_entity record refers to the business model.
	 */
	private boolean isHasCentral(long bussModelId) {
		QFilter qf = new QFilter("bussmodel", "=", bussModelId);
		boolean hasCentral = QueryServiceHelper.exists("eb_centralized_entity", qf.toArray());
		return hasCentral;
	}

	/**
	 * Matches on a field inside a sub-entry of a rule entry, so one reference anywhere in any rule
	 * is enough.
	 */
	private boolean isHasMateRule(long bussModelId) {
		QFilter qf = new QFilter("entryentity.subentryentity.bussmodel", "=", bussModelId);
		boolean hasMateRule = QueryServiceHelper.exists("eb_dimmaterule", qf.toArray());
		return hasMateRule;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Limits the list to records whose model is among the ids that ModelUtil.getModelIds
		// returns for this view.
		if (e.getSource() instanceof BillList) {
			BillList billList = (BillList) e.getSource();
			if ("billlistap".equals(billList.getKey())) {
				Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
				e.getQFilters().add(new QFilter("model", "in", modelIds));
			}
		}

	}

	private void refreshBillList() {
		BillList billList = (BillList)this.getView().getControl(BILLLIST);
		// Clearing the selection first stops rows chosen before the refresh, including deleted
		// ones, from staying selected.
		billList.setClearSelection(true);
		billList.refresh();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

	}

	@Override
	public Long getModelId() {
		Long modelId = 0L;
		BillList billList = this.getControl(BILLLIST);
		Long id = (Long) billList.getFocusRowPkId();
		DynamicObject doc = QueryServiceHelper.queryOne("eb_bgmcontroldimension", "model.id", new QFilter[]{new QFilter("id", "=", id)});
		if (!ADDNEW.equals(this.getPageCache().get("cache_itemKey")) && !IDUtils.isEmptyLong(id) && doc != null) {
			modelId = doc.getLong("model.id");
		} else {
			modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist", this.getView());
		}
		return modelId;
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		e.getKey();
	}

	/**
	 * Hands basedata fuzzy-search results to the shared ControlModelFuzzySearchCommon instance to
	 * be rewritten.
	 */
	public void handleData(BasedataFuzzySearchEvent searchEvent) {
		ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
	}

	public String getModelFieldKey() {
		return "model";
	}

    @Override
	protected void addColumnKeysToHide(Set<String> colsToHide) {
		super.addColumnKeysToHide(colsToHide);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The provider loads each page normally and then adds display text. Dimension and
		// organisation data are fetched in bulk for the page's ids and models, not per row.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Read before super.getData and written back after the rows are built, so the
				// result's total count ends up at this value.
				int billDataCount = this.getBillDataCount();
				DynamicObjectCollection allRows = super.getData(start, limit);
				if (CollectionUtils.isNotEmpty(allRows)) {
					Set<Long> ids = allRows.stream().map(k -> k.getLong("id")).collect(Collectors.toSet());
					DynamicObject[] controlDims = BusinessDataServiceHelper.load("eb_bgmcontroldimension", "id,entryentity,entryentity.dimensionid", new QFilter[]{new QFilter("id", "in", ids)});
					// Maps each record id to the dimension ids in its entry rows; for
					// business-model rows these pick which model dimensions appear.
					Map<Long, List<Long>> dimensionMap = Arrays.stream(controlDims).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObjectCollection("entryentity").stream().map(k -> k.getLong("dimensionid")).collect(Collectors.toList())));
					// Organisation ranges are looked up by controlversionid using the control
					// dimension ids, then grouped per record.
					DynamicObject[] orgs = BusinessDataServiceHelper.load("eb_controlversionorg", "controlversionid,orgrange", new QFilter[]{new QFilter("controlversionid", "in", ids)});
					Map<Long, List<DynamicObject>> orgMap = Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getLong("controlversionid"), Collectors.toList()));
					Set<Long> modelIds = allRows.stream().map(k -> k.getLong("model.id")).collect(Collectors.toSet());
					QFBuilder builder = new QFBuilder();
					builder.add(new QFilter("model", "in", modelIds.toArray()));
					// Sorted by dseq, so the joined dimension names keep that order for every row.
					DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name,model.id", builder.toArrays(), "dseq");
					Map<Long, List<DynamicObject>> groupingByModel = dims.stream().collect(Collectors.groupingBy(k -> k.getLong("model.id")));
					for (DynamicObject row : allRows) {
						if(row.getDataEntityType().getProperties().containsKey("model")){
							DynamicObject model = row.getDynamicObject("model");
							if(model != null){
								long modelId = model.getLong("id");
								List<DynamicObject> dynamicObjectList = groupingByModel.get(modelId);
								// EB rows list all model dimensions except those in NONEDDDIM and
								// those with empty names. Other rows list only the dimensions
								// named in their own entries.
								boolean modelByEB = ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
								try {
									if (modelByEB) {
										List<String> dimNames = dynamicObjectList.stream()
												.filter(e -> !NONEDDDIM.contains(e.getString("number")) && StringUtils.isNotEmpty(e.getString("name")))
												.map(k -> k.getString("name")).collect(Collectors.toList());
										// The controldim property is added to the row's entity
										// type when missing, so the set call below has a property
										// to write to.
										if (!row.getDataEntityType().getProperties().containsKey("controldim")){
											//新增控制维度字段属性
											TextProp controlDim = new TextProp();
											controlDim.setName("controldim");
											row.getDataEntityType().getProperties().add(controlDim);
										}
										row.set("controldim", StringUtils.join(dimNames,","));
									} else {
										if(row.getDataEntityType().getProperties().containsKey("businessmodel")){
											DynamicObject businessModel = row.getDynamicObject("businessmodel");
											if (businessModel != null){
												List<Long> dimMap = dimensionMap.get(row.getLong("id"));
												// Rows whose model has no dimensions keep an empty
												// controldim.
												if (groupingByModel.get(modelId) != null) {
													// Example: model dimensions in dseq order A(1),
													// B(2), C(3) and entry ids {3,1} give "A,C".
													String dimNameStr = dynamicObjectList.stream().filter(k -> dimMap.contains(k.getLong("id")) && k.get("name") != null).map(k -> k.getString("name")).collect(Collectors.joining(","));
													row.set("controldim", dimNameStr);
												}
											}
										}
									}
									//新增组织范围字段
									List<DynamicObject> orgDynamicObjects = orgMap.get(row.getLong("id"));
									// Names of every organisation range linked to the record,
									// comma-joined; rows with none keep orgrange unchanged.
									if (orgDynamicObjects !=null && !orgDynamicObjects.isEmpty()){
										String orgStr = orgDynamicObjects.stream().map(k -> k.getString("orgrange.name")).collect(Collectors.joining(","));
										row.set("orgrange",orgStr);
									}
								} catch (Exception e){

								}
							}
						}
					}
				}
				// Restores the total read at the start of getData.
				this.getQueryResult().setDataCount(billDataCount);
				return allRows;
			}

			@Override
			public int getRealCount() {
				// Only delegates to the default provider's count.
				return super.getRealCount();
			}
		});
	}
}
