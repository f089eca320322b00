/*
 * Runs the list page for budget adjustment bills. It fills the model and business-model filter
 * combos, limits the list query to the chosen model, bill type and user visibility, and guards
 * toolbar actions and operations. The chosen model and business-model ids are kept as strings in
 * the page cache under KEY_MODEL_ID and KEY_BUSMODEL_ID. filterContainerInit and
 * filterContainerSearchClick write them, and getModelId and getBizModelId read them for filtering,
 * new bills, import and export. Submit is split across two hooks: beforeDoOperation pre-validates,
 * drops failing rows and stashes counts and messages in the cache, and afterDoOperation merges
 * them with the operation result into one summary. Each loaded page of rows also gets a
 * next-approver text from the workflow service.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds on the model-aware filter list base. It also implements BeforeF7SelectListener, but its
 * beforeF7Select body is empty.
 */
public class AdjustBillListPlugin extends filterContainerModelListPlugin implements BeforeF7SelectListener {

	private static Log log = LogFactory.getLog(AdjustBillListPlugin.class);
	/**
	 * Filled lazily by isCheckOrg(). It stays null until a resolution finds an enabled plugin
	 * implementing EpmCustomInterface.
	 */
	private Boolean isCheckOrg = null;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The start time feeds the cost log near the end of the method. The early returns skip
		// that log.
		long startTime = System.currentTimeMillis();

		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

		// Only the column bound to model.name has its combo rebuilt. If the page has no such
		// column, the method returns without touching filters or the cache.
		List<FilterColumn> modelFilterColumns = commonFilterColumns.stream()
				.filter(e -> "model.name".equals(e.getFieldName())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(modelFilterColumns)) {
			return;
		}
		CommonFilterColumn modelFilterColumn = (CommonFilterColumn) modelFilterColumns.get(0);
		// A model id already present in the column's control filters takes priority over the
		// remembered user choice picked further down.
		String modelIdStr = "";
		ControlFilters controlFilters = modelFilterColumn.getContext().getControlFilters();
		if (controlFilters != null) {
			List<Object> modelFilterList = controlFilters.getFilter("model.id");
			if (CollectionUtils.isNotEmpty(modelFilterList)) {
				modelIdStr = modelFilterList.get(0).toString();
			}
		}

		// In org-check mode, the usual model permission filters are discarded and only the
		// app-based model filter is used to list models.
		List<QFilter> modelQFilters = getModelQFilter();
		if (isCheckOrg()) {
			modelQFilters.clear();
			modelQFilters.add(ModelUtil.getModelQfilterByApp(getView()));
		}

		Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epm_model", "id,name",
				modelQFilters.toArray(new QFilter[]{}));
		List<ComboItem> modelList = new ArrayList<>(modelMap.size());
		Set<Long> modelIds = new HashSet<>(modelMap.size());
		// The existing items are cleared before repopulating, so the combo shows only the models
		// just loaded.
		modelFilterColumn.getComboItems().clear();
		modelMap.values().forEach(e -> {
			modelIds.add(e.getLong("id"));
			modelList.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
		});

		if (CollectionUtils.isNotEmpty(modelList)) {
			modelFilterColumn.setComboItems(modelList);

			// With no preset id, the remembered model is used only if it is still among the loaded
			// models; otherwise the first combo item is used. For example, loaded ids {101, 102}
			// with a remembered 205 falls back to the first item.
			if (StringUtils.isEmpty(modelIdStr)) {
				Long userSelectModelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
				if (IDUtils.isNotNull(userSelectModelId) && modelIds.contains(userSelectModelId)) {
					modelIdStr = String.valueOf(userSelectModelId);
				} else {
					modelIdStr = modelList.get(0).getValue();
				}
			}
			modelFilterColumn.setDefaultValue(modelIdStr);
			// Every later getModelId() call reads this cached string, so the rest of the page
			// follows the default picked here.
			getPageCache().put("KEY_MODEL_ID", modelIdStr);
			Long modelId = IDUtils.toLong(modelIdStr);

			boolean isBgm = isBgm();
			boolean isBGModel = isBGModel();
			boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());

			// The business-model filter applies only in the Bgm, BG-model or special BGRP modes.
			if (isBgm || isBGModel || specialBGRPApp) {
				List<FilterColumn> bizModelFilterColumns = commonFilterColumns.stream()
						.filter(e -> e.getFieldName().equals("bizmodel.name")).collect(Collectors.toList());
				// In these modes the page is expected to contain a bizmodel.name column, because
				// get(0) is taken without a check.
				CommonFilterColumn bizModelFilterColumn = (CommonFilterColumn) bizModelFilterColumns.get(0);
				bizModelFilterColumn.getComboItems().clear();

				// Sorting by createdate desc makes index 0 the most recently created business
				// model of the chosen model.
				DynamicObjectCollection bizModelList = QueryServiceHelper.query("eb_businessmodel", "id, name, number",
						new QFilter[]{new QFilter("model.id", "=", modelId)}, "createdate desc");
				// With no business models, the method returns here. KEY_BUSMODEL_ID keeps whatever
				// it held before and the timing log is skipped.
				if (bizModelList.isEmpty()) {
					return;
				}
				if (isBgm) {
					// getModelId() here already sees the id cached just above.
					Long userSelectModelBizModelId = UserSelectUtils.getUserSelectBusinessModelId(getView(),
							getModelId());
					String bizModelId = "";
					Set<Long> bizModelIds = new HashSet<>(bizModelList.size());
					List<ComboItem> bizModelComboItems = new ArrayList<>(bizModelList.size());
					bizModelList.forEach(dynamicObject -> {
						bizModelIds.add(dynamicObject.getLong("id"));
						bizModelComboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")),
								dynamicObject.getString("id")));
					});
					if (!bizModelComboItems.isEmpty()) {
						// The default is the first (newest) item, replaced by the user's
						// remembered business model only when that id is still in the list.
						bizModelId = bizModelComboItems.get(0).getValue();
					}
					if (IDUtils.isNotNull(userSelectModelBizModelId) && bizModelIds.contains(userSelectModelBizModelId)) {
						bizModelId = String.valueOf(userSelectModelBizModelId);
					}
					bizModelFilterColumn.setDefaultValue(bizModelId);
					bizModelFilterColumn.setComboItems(bizModelComboItems);
					getPageCache().put("KEY_BUSMODEL_ID", bizModelId);
				} else {
					// In the BG-model and special modes the newest business model is fixed
					// silently. The column is then removed so the user cannot pick another one.
					DynamicObject bizModel = bizModelList.get(0);
					long bizModelId = bizModel.getLong("id");
					getPageCache().put("KEY_BUSMODEL_ID", Long.toString(bizModelId));
					commonFilterColumns.removeIf(filterColumn -> "bizmodel.name".equals(filterColumn.getFieldName()));
				}
			}

			long endTime = System.currentTimeMillis();

			log.info("adjustBillList-filterContainerInit costTime={}ms", endTime - startTime);
		} else {
			// Having no model at all is a business error that stops the filter setup.
			throw new KDBizException(ResManager.loadKDString("当前无任何体系。",
					"AdjustRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
		}
	}

	@Override
	public boolean isCheckModel() {
		return !isCheckOrg();
	}

	private List<QFilter> getModelQFilter() {
		// Returns a fresh mutable list so callers can clear it and swap in the app-based filter.
		List<QFilter> modelQFilters = new ArrayList<>(16);
		modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
		return modelQFilters;
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// The current filter arrives as parallel lists under "FieldName" and "Value". Only
			// their first entries are read to tell which filter changed.
			if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))) {
				Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
				// Changing the model stores it as the user's choice and moves the cached id, which
				// the next setFilter pass reads.
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
				getPageCache().put("KEY_MODEL_ID", modelId.toString());
			} else if ("bizmodel.id".equals(currentCommonFilter.get("FieldName").get(0))) {
				Long bizModelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
				// The business-model choice is remembered per model, keyed by the currently cached
				// model id.
				UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), bizModelId);
				getPageCache().put("KEY_BUSMODEL_ID", String.valueOf(currentCommonFilter.get("Value").get(0)));
			}
		}
	}

	@Override
	protected Map<String, List<String>> getResetContainerFilterMap() {
		List<String> modelFilterList = new ArrayList<>(16);
		// When model.id changes, the listed filters are reset. bizmodel.id is included only where
		// that filter stays visible: Bgm mode, or the special app on a model that is not a new EB
		// model. billstatus is always reset.
		if (isBgm() || (NewEbAppUtil.isSpecialBGRPApp(getView()) && !NewEbAppUtil.isNewEbModel(getModelId()))) {
			modelFilterList.add("bizmodel.id");
		}
		modelFilterList.add("billstatus");
		Map<String, List<String>> resetContainerFilterMap = new HashMap<>(16);
		resetContainerFilterMap.put("model.id", modelFilterList);
		return resetContainerFilterMap;
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String fieldName = args.getFieldName();
		if ("bizmodel.id".equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			// Restricts the business-model picker to business models of the model currently held
			// in the cache.
			qFilters.add(new QFilter("model.id", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
		} else if ("model.id".equals(fieldName)) {
			Object specialApp = this.getView().getFormShowParameter().getCustomParam("app_special");
			if (specialApp != null) {
				// Forwards the app_special parameter from the list's show parameter to the model
				// picker.
				args.addCustomParam("app_special", specialApp);
			}

			List<QFilter> modelQFilter = getModelQFilter();
			if (isCheckOrg()) {
				modelQFilter.clear();
				// In org-check mode the default model filters are replaced, and the
				// noNeedDefaultQFilter flag is written to the page cache next to that swap.
				getPageCache().put("noNeedDefaultQFilter", "true");
				modelQFilter.add(ModelUtil.getModelQfilterByApp(getView()));
			}
			args.getQfilters().addAll(modelQFilter);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter showParameter = e.getParameter();
		boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
		long modelId = getModelId();
		// Only new bills are checked here. Opening existing bills passes through unchanged.
		if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			// A model id of 0 means nothing is cached yet, so creation is cancelled with a tip.
			if (modelId == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先选择体系","AdjustBillListPlugin_17",
						"epm-eb-formplugin", new Object[0]));
				e.setCancel(true);
			} else {
				showParameter.setCustomParam("model", getModelId());

				if (isBgm() || isBGModel() || specialBGRPApp) {
					long bizModelId = getBizModelId();
					// A business-model id of 0 likewise means KEY_BUSMODEL_ID is unset.
					if (bizModelId == 0) {
						getView().showTipNotification(ResManager.loadKDString("请选择业务模型。",
								"AdjustBillListPlugin_18", "epm-eb-formplugin", new Object[0]));
						e.setCancel(true);
					}
					showParameter.setCustomParam("bizmodel", getBizModelId());

					BillList billlistap = this.getControl("billlistap");
					ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
					// When exactly one row is selected, that bill's applier id is passed to the
					// new bill as a string. With zero or several rows, no applier is passed.
					if (selectedRows.size() == 1) {
						Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();

						// load单据
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
								showParameter.getFormId());
						// 获取申请人
						Long applier = dynamicObject.getLong("applier.id");
						showParameter.setCustomParam("applier", String.valueOf(applier));
					}
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes toolbar clicks to itemClick and beforeItemClick.
		this.addItemClickListeners("_toolbar_");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);

		// The year column is hidden in the Bgm, BG-model and special modes, and the budget-period
		// column in the others, so exactly one of the two period columns remains.
		String hiddenKey = (isBgm() || isBGModel() || NewEbAppUtil.isSpecialBGRPApp(getView())) ? "year.name"
				: "budgetperiods.name";

		List<IListColumn> columns = args.getListColumns();
		// The iterator's own remove is used so columns can be dropped during the walk without a
		// concurrent modification error.
		for (Iterator<IListColumn> iterator = columns.iterator(); iterator.hasNext(); ) {
			IListColumn column = iterator.next();
			if (hiddenKey.equals(column.getListFieldKey())) {
				iterator.remove();
			}
		}
		args.setListColumns(columns);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 按模型过滤列表，
		// 有该体系管理权限的用户可看到该模型所有单据，
		// 否则只能看到自己为审批人或申请人的数据（以及数据权限范围内的数据）
		Long modelId = this.getModelId();
		// 体系
		QFilter qModelAndBuilder = new QFilter("model.id", "=", modelId);
		// The model condition is inserted at index 0, ahead of any filters already on the event.
		e.getQFilters().add(0, qModelAndBuilder);

		// The business-model condition is added only in Bgm mode. BG-model and special-app lists
		// are filtered by model and bill type alone.
		if (isBgm()) {
			QFilter qBizModel = new QFilter("bizmodel.id", "=", getBizModelId());
			e.getQFilters().add(qBizModel);
		}

		// getFormType() resolves to adjust or adjpst, so adjustment and transfer bills sharing an
		// entity are kept apart.
		QFilter qBillType = new QFilter("billtype", "=", getFormType());
		e.getQFilters().add(qBillType);

		// 数据权限
		List<QFilter> dataPermQFilters = e.getDataPermQFilters();
		e.setDataPermQFilters(new ArrayList<>(16));

		// 有权限的体系
		Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(ModelUtil.queryApp(this.getView()));
		// 是否体系管理员
		if (!manageModelIds.contains(modelId)) {
			// 若不是管理员，拿到申请人或审批人是当前人的单据
			Long userId = UserUtils.getUserId();
			// Non-admins see bills where they are the applier or the handler, or bills matching
			// the merged data-permission condition.
			QFilter user = new QFilter("applier.id", "=", userId)
					.or("handler.id", "=", userId);

			// 数据权限过滤条件
			if (dataPermQFilters != null) {
				log.info("AdjustBillListPlugin_preDataPermFilter: " + dataPermQFilters);
				QFilter qFilter = null;
				// The first non-null filter's own property, operator and value seed the merged
				// condition. The nested conditions of every non-null filter are then appended with
				// their original AND or OR. For filters [F1, F2], the result is F1's base
				// condition followed by the nests of F1 and then of F2.
				for (QFilter dataPermQFilter : dataPermQFilters) {
					if (dataPermQFilter == null) {
						continue;
					}
					if (qFilter == null) {
						// 构建qFilter
						qFilter = new QFilter(dataPermQFilter.getProperty(), dataPermQFilter.getCP(),
								dataPermQFilter.getValue());
					}
					// 连接权限过滤条件
					List<QFilter.QFilterNest> qFilterNestList = dataPermQFilter.getNests(true);
					for (QFilter.QFilterNest qFilterNest : qFilterNestList) {

						String property = qFilterNest.getFilter().getProperty();
						// Nested conditions on model are skipped, since the model condition
						// already sits at index 0.
						if ("model".equals(property)) {
							continue;
						}

						if (qFilterNest.isAnd()) {
							qFilter.and(qFilterNest.getFilter());
						} else {
							qFilter.or(qFilterNest.getFilter());
						}
					}
				}
				user.or(qFilter);
				log.info("AdjustBillListPlugin_setFilter: " + user);
			}
			e.getQFilters().add(user);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String operationKey = evt.getItemKey();
		switch (operationKey) {
			case "btn_import":
				// Import and export both need a cached model, and 0 means none is selected.
				if (Long.valueOf(0).equals(getModelId())) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
							"AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
					return;
				}
				importBill();
				break;
			case "btn_export":
				if (Long.valueOf(0).equals(getModelId())) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择体系。",
							"AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
					return;
				}
				exportBill();
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String opType = ((FormOperate) args.getSource()).getType();
		ListSelectedRowCollection rows = args.getListSelectedData();
		// Copy works on one bill at a time, so a selection of two or more rows is cancelled.
		if (opType.equals("copy")) {
			if (rows.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制。",
						"AdjustBillListPlugin_0", "epm-eb-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if (opType.equals("submit")) {
			List<Long> rowIds = new ArrayList<>(10);
			for (ListSelectedRow row : rows) {
				// Primary keys are cast to Long, which assumes numeric bill ids.
				Long id = (Long) row.getPrimaryKeyValue();
				rowIds.add(id);
			}
			boolean isBgm = isBgm(),
					isEb = isEB(),
					isBG = isBGModel(),
					isBgrp = NewEbAppUtil.isSpecialBGRPApp(getView());

			// The Bgm, BG-model and special modes store bills as bgm_adjustbill; the others use
			// eb_adjustbill. The second load further down uses the same choice.
			DynamicObject[] bills = BusinessDataServiceHelper.load(rowIds.toArray(),
					EntityMetadataCache.getDataEntityType(isBgm || isBG || isBgrp ? "bgm_adjustbill" : "eb_adjustbill"));
			AbstractAdjustValidator instance = AbstractAdjustValidator.getInstance(new AdjustBillOpValidator(isEb), "submit");
			// Errors come back keyed by bill number, so pass or fail is decided by each bill's
			// billno.
			Map<String, String> errorInfos = instance.validateList(isEb, bills);

			// 验证通过的单据
			Set<String> passedBillIds = new HashSet<>();
			for (DynamicObject bill : bills) {
				if (errorInfos == null || !errorInfos.containsKey(bill.getString("billno"))) {
					passedBillIds.add(String.valueOf(bill.getPkValue()));
				}
			}

			// 原行数
			int allNum = rows.size();
			// 验证不通过的单据
			if (errorInfos != null && errorInfos.size() > 0) {
				// 显示验证不通过的单据
				int failNum = errorInfos.size();
				int sussNum = allNum - failNum;
				// If every bill failed, the summary is shown here and the operation is cancelled.
				// For example, 3 rows with 3 errors gives "3, 0, 3".
				if (sussNum == 0) {
					String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条。",
							"AdjustBillListPlugin_2_repair", "epm-eb-formplugin", new Object[]{allNum, sussNum, failNum});
					CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(),
							new ArrayList<>(errorInfos.values()),
							ResManager.loadKDString("提交结果","AdjustBillListPlugin_8",
									"epm-eb-formplugin", new Object[0]),
							title, true);
					args.setCancel(true);
				} else {
					// 过滤验证不通过的单据
					for (Iterator<ListSelectedRow> iterator = rows.iterator(); iterator.hasNext(); ) {
						ListSelectedRow row = iterator.next();
						if (!passedBillIds.contains(String.valueOf(row.getPrimaryKeyValue()))) {
							iterator.remove();
						}
					}
				}
			}

			// 设置单据不通过为保存
			Set<Long> passedBillIdLongs = IDUtils.toLongs(passedBillIds);
			DynamicObject[] passedBills = BusinessDataServiceHelper.load(passedBillIdLongs.toArray(),
					EntityMetadataCache.getDataEntityType(isBgm || isBG || isBgrp ? "bgm_adjustbill" : "eb_adjustbill"));
			for (DynamicObject adjustBill : passedBills) {
				String billStatus = adjustBill.getString("billstatus");
				if (AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
					// 更新为保存
					adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
				}

				// 补充申请组织
				AdjustUtil.fillEntityBailOrg(getModelId(), adjustBill);
				SaveServiceHelper.save(new DynamicObject[]{adjustBill});
			}

			// Hands the total and the pre-validation messages to afterDoOperation through the page
			// cache. A null error map is stored as an empty string.
			this.getPageCache().put("submitRowCount", String.valueOf(allNum));
			this.getPageCache().put("submitErrorInfos",
					errorInfos == null ? "" : SerializationUtils.serializeToBase64(new ArrayList<>(errorInfos.values())));
		} else if ("invalid".equals(opType)) {
			String invalidNeedConfirm = this.getPageCache().get("invalidNeedConfirm");
			// Invalidation takes two passes. The first shows a confirm and cancels.
			// confirmCallBack then sets the flag and re-invokes the operation, and this branch
			// clears the flag so the next attempt asks again.
			if (StringUtils.isEmpty(invalidNeedConfirm)) {
				this.getView().showConfirm(ResManager.loadKDString("废弃后，记录将无法恢复。确定要废弃该记录吗？",
						"AdjustBillListPlugin_35", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("invalidConfirm", this));
				args.setCancel(true);
			} else {
				this.getPageCache().remove("invalidNeedConfirm");
			}
		}
	}

	@Override
	public Long getModelId() {
		// An unset cache gives 0, which callers treat as "no model". A non-numeric value would
		// make Long.valueOf throw.
		String strModelId = this.getPageCache().get("KEY_MODEL_ID");
		Long modelId = 0L;
		if (StringUtils.isNotEmpty(strModelId)) {
			modelId = Long.valueOf(strModelId);
		}

		return modelId;
	}

	public Long getBizModelId() {
		// Same contract as getModelId: 0 when KEY_BUSMODEL_ID is not set.
		String strBizModelId = this.getPageCache().get("KEY_BUSMODEL_ID");
		Long bizModelId = 0L;
		if (StringUtils.isNotEmpty(strBizModelId)) {
			bizModelId = Long.valueOf(strBizModelId);
		}
		return bizModelId;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		switch (operateKey) {
			case "submit":
				// A missing count becomes 0. A count of 0 with any successes makes the failure
				// count negative, and then no dialog appears.
				int submitRowCount = this.getPageCache().get("submitRowCount") == null
						? 0 : Integer.parseInt(this.getPageCache().get("submitRowCount"));
				String submitInfos = this.getPageCache().get("submitErrorInfos");
				// Starts from the pre-validation messages stored by beforeDoOperation, or an empty
				// list.
				List<String> submitErrorInfos = kd.epm.eb.common.utils.StringUtils.isEmpty(submitInfos)
						? new ArrayList<>(1)
						: (List<String>) SerializationUtils.deSerializeFromBase64(submitInfos);

				OperationResult result = eventArgs.getOperationResult();
				result.getAllErrorInfo().forEach(error -> submitErrorInfos.add(error.getMessage()));
				boolean hasError = false;
				if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
					// Maps primary key to bill number from the operation's selected rows, so each
					// validation message can be prefixed with its bill number.
					Map<String, String> billNo = new HashMap<>(16);
					if (eventArgs.getSource() instanceof FormOperate) {
						FormOperate fo = (FormOperate) eventArgs.getSource();
						if (fo.getListSelectedData() != null) {
							for (ListSelectedRow row : fo.getListSelectedData()) {
								billNo.put(String.valueOf(row.getPrimaryKeyValue()), row.getNumber());
							}
						}
					}

					for (ValidateResult v : result.getValidateResult().getValidateErrors()) {
						if (v.getAllErrorInfo() == null)
							continue;
						for (OperateErrorInfo error : v.getAllErrorInfo()) {
							String number = billNo.get(String.valueOf(error.getPkValue()));
							// Errors whose key is not among the selected rows are added without a
							// bill-number prefix.
							if (kd.epm.eb.common.utils.StringUtils.isEmpty(number)) {
								submitErrorInfos.add(error.getMessage());
								hasError = true;
							} else {
								hasError = true;
								submitErrorInfos.add(ResManager.loadResFormat("单据（%1）%2", "AdjustBillListPlugin_11_repair", "epm-eb-formplugin", number, error.getMessage()));
							}
						}
					}


				}
				// The operation's general message is added only when the bill is unsuccessful yet
				// no error list or validation error supplied a reason.
				if (!hasError && !result.isSuccess() && result.getAllErrorInfo().isEmpty()) {
					if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(result.getMessage())) {
						submitErrorInfos.add(result.getMessage());
					}
				}

				// For example, 5 rows originally selected and 3 successes gives 2 failures. The
				// platform message is then suppressed and the merged dialog is shown instead.
				int succCount = result.getSuccessPkIds().size();
				int failCount = submitRowCount - succCount;
				String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条。",
						"AdjustBillListPlugin_2_repair", "epm-eb-formplugin", new Object[]{submitRowCount, succCount, failCount});
				if (failCount > 0) {
					result.setShowMessage(false);
					CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(),
							submitErrorInfos,
							ResManager.loadKDString("提交结果", "AdjustBillListPlugin_8", "epm-eb-formplugin", new Object[0]),
							title, true);
				}
				// The handoff keys are cleared so a later submit cannot reuse stale counts.
				this.getPageCache().remove("submitRowCount");
				this.getPageCache().remove("submitErrorInfos");
				break;
			case "unsubmit":
				break;
			case "refresh":
				refreshBill();
				break;
			case "invalid":
				// On success, only the first successful id is loaded, and its handler is cleared
				// to 0 and saved.
				boolean isSuccess = eventArgs.getOperationResult().getValidateResult().isSuccess();
				if (isSuccess) {
					//当前操作单据ID
					Object o = eventArgs.getOperationResult().getSuccessPkIds().get(0);
					// 当前操作单据
					//load单据
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(o,
							((ListView) this.getView()).getBillFormId());

					 if (dynamicObject != null){//单据存在，审批人设置成空
						 dynamicObject.set("handler",0L);
						 SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
					 }
				}
				break;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default data provider so each fetched page of rows is enriched with approver
		// text before display.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				long t1 = System.currentTimeMillis();
				DynamicObjectCollection collection = super.getData(start, limit);
				List<String> pkId = new ArrayList<>(16);
				collection.forEach(v -> pkId.add(String.valueOf(v.getPkValue())));
				// 设置下一步审批人
				if (pkId.size() > 0) {
					// A workflow lookup failure is only logged, and the page is still returned
					// without approver text.
					try {
						setNextAuditor(collection, pkId);
					} catch (Exception e) {
						log.error("setNextAuditor error: " + e.getMessage());
					}
				}
				long t2 = System.currentTimeMillis();
				log.info("adjustBillList-setNextAuditor costTime={}ms", t2 - t1);
				return collection;
			}
		});
	}

	/**
	 * Writes handlertext only for bills that have a workflow entry. A failing set on a row is
	 * logged and the loop goes on.
	 */
	private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
		Map<String, String> auditorsNameMap = getNextAuditor(pkId);
		for (DynamicObject doc : collection) {
			String pkIdTemp = String.valueOf(doc.getPkValue());
			try {
				if (auditorsNameMap.get(pkIdTemp) != null) {
					doc.set("handlertext", auditorsNameMap.get(pkIdTemp));
				}
			} catch (Exception e) {
				log.info("下一步审批人字段在列表中不存在");
			}
		}
	}

	/**
	 * Asks the workflow service for all bills in one call and builds "node / participant", or just
	 * the node name when the participant is blank. When a bill has several status entries, the
	 * last one written is kept.
	 */
	private Map<String, String> getNextAuditor(List<String> pkIds) {
		Map<String, String> nodemap = new HashMap<>(pkIds.size());
		String[] ids = new String[pkIds.size()];
		pkIds.toArray(ids);

		Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
		for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
			String pkid = entry.getKey();
			List<BizProcessStatus> node = entry.getValue();
			node.forEach(e -> {
				// 当前节点名称
				String nodeStr = e.getCurrentNodeName();
				//审批人
				String auditor = e.getParticipantName();
				if(auditor != null && !"".equals(auditor.trim())){
					nodeStr = nodeStr +" / " + auditor;
				}
				nodemap.put(pkid, nodeStr);
			});
		}
		return nodemap;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	private void refreshBill() {
		BillList billList = this.getControl("billlistap");
		// The selection is cleared before the refresh so rows that are no longer shown are not
		// kept selected.
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// When the import page closes, the refresh operation is invoked; its afterDoOperation
		// branch then calls refreshBill.
		if ("importPage".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}

	private void importBill() {
		CloseCallBack callBack = new CloseCallBack(this, "importPage");
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("model", getModelId());
		boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
		String entityKey;
		String entityName;
		// Outside the Bgm, BG-model and special modes, the expense adjustment entity and import
		// handler are used, switching to the transfer entity for adjpst. Otherwise the
		// overall-budget entity and handler are used, and the business model is passed as well.
		if (!isBgm() && !isBGModel() && !specialBGRPApp) {
			entityKey = "eb_adjustbill";
			entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26",
					"epm-eb-formplugin", new Object[0]);

			if (EbAdjBillTypeEnum.adjpst.getNumber().equals(getFormType())) {
				entityKey = "eb_adjpstbill";
				entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27",
						"epm-eb-formplugin", new Object[0]);
			}
			paramMap.put("IMPORTHANDLERCLASSNAME",
					"kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustImportPlugin");
		} else {
			entityKey = "bgm_adjustbill";
			entityName = ResManager.loadKDString("全面预算调整单","AdjustBillListPlugin_28",
					"epm-eb-formplugin", new Object[0]);
			// In the special app on a new EB model, and in BG-model mode, only the displayed
			// entity name switches to the expense wording. The entity key stays bgm_.
			boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(getModelId());
			if (isBGModel() || isBGRPBgModel) {
				entityName = ResManager.loadKDString("费用预算调整单","AdjustBillListPlugin_26",
						"epm-eb-formplugin", new Object[0]);
			}
			if (EbAdjBillTypeEnum.adjpst.getNumber().equals(getFormType())) {
				entityKey = "bgm_adjpstbill";
				entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29",
						"epm-eb-formplugin", new Object[0]);
				if (isBGModel() || isBGRPBgModel) {
					entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27",
							"epm-eb-formplugin", new Object[0]);
				}
			}
			paramMap.put("bizmodel", getBizModelId());
			paramMap.put("IMPORTHANDLERCLASSNAME",
					"kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustImportPlugin");
		}
		paramMap.put("billtype", getFormType());
		BillImpExpUtils.openImportPage(this.getView(), entityKey, entityName, paramMap, callBack);
	}

	private void exportBill() {
		// Export picks its entity and handler with the same mode and form-type branches as
		// importBill.
		Map<String, Object> params = new HashMap<>(16);
		boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
		params.put("model", getModelId());
		String billKey;
		if (!isBgm() && !isBGModel() && !specialBGRPApp) {
			billKey = "eb_adjustbill";
			if (EbAdjBillTypeEnum.adjpst.getNumber().equals(getFormType())) {
				billKey = "eb_adjpstbill";
			}
			params.put("IMPORTHANDLERCLASSNAME",
					"kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustExportPlugin");
		} else {
			billKey = "bgm_adjustbill";
			if (EbAdjBillTypeEnum.adjpst.getNumber().equals(getFormType())) {
				billKey = "bgm_adjpstbill";
			}
			params.put("bizmodel", getBizModelId());
			params.put("IMPORTHANDLERCLASSNAME",
					"kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustExportPlugin");
		}
		params.put("billtype", getFormType());
		// Names the list control the export reads its rows from.
		params.put("EXPORTBILLLISTKEY", "billlistap");

		BillExportStart exportStart = BillImpExpStarFactory.getExportStart(billKey, params);
		exportStart.exportData(this.getView(), params);
	}

	@Override
	protected String getModelIDFilterKey() {
		return "model.id";
	}

	@Override
	protected String getModelFilterKey() {
		return "model.name";
	}

	@Override
	public String getBGRPSpecialEntity() {
		return null;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// In admin mode most toolbar items are blocked through the evt; btn_close is exempt.
		AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
		if ("btn_delete".equals(itemKey)) {
			BillList billlistap = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
						"AdjustBillListPlugin_32", "epm-eb-formplugin", new Object[0]));
				evt.setCancel(true);
			} else {
				for (ListSelectedRow selectedRow : selectedRows) {
					String billStatus = selectedRow.getBillStatus();
					// Delete accepts only the status codes A, D and H. Any other selected row
					// throws, aborting the click before the delete runs.
					if (!"A".equals(billStatus) &&
							!"D".equals(billStatus) &&
							!"H".equals(billStatus)) {
						throw new KDBizException(ResManager.loadKDString("只能删除“暂存”、“审核不通过”、“废弃”的单据。",
								"AdjustBillListPlugin_33", "epm-eb-formplugin", new Object[0]));
					}
				}

			}
		} else if ("btn_dumped".equals(itemKey)) {// 废弃
			BillList billlistap = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
						"AdjustBillListPlugin_32", "epm-eb-formplugin", new Object[0]));
				evt.setCancel(true);
			} else {
				for (ListSelectedRow selectedRow : selectedRows) {
					String billStatus = selectedRow.getBillStatus();
					// Voiding accepts only status A. Any other selected row throws.
					if (!"A".equals(billStatus)) {
						throw new KDBizException(ResManager.loadKDString("只能废弃“暂存”或“被驳回”的单据。",
								"AdjustBillListPlugin_34", "epm-eb-formplugin", new Object[0]));
					}
				}

			}
		} else if ("btn_export".equals(itemKey)) {
			BillList billlistap = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// Export also needs at least one selected row. This check runs before itemClick's
			// model check.
			if (CollectionUtils.isEmpty(selectedRows)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。",
						"AdjustBillListPlugin_32", "epm-eb-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if ("invalidConfirm".equals(callBackId)) {
			MessageBoxResult result = event.getResult();
			// Only Yes proceeds. It sets the flag that beforeDoOperation looks for, then
			// re-invokes invalid.
			if (MessageBoxResult.Yes == result) {
				this.getPageCache().put("invalidNeedConfirm", "false");
				this.getView().invokeOperation("invalid");
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// In admin mode, opening a bill through its hyperlink is cancelled.
		if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
			args.setCancel(true);
			return;
		}
		super.billListHyperLinkClick(args);
	}

	private boolean isCheckOrg() {
		// Resolved once per plugin instance. A missing view returns false without caching, so a
		// later call retries.
		if (isCheckOrg == null) {
			IFormView formView = this.getView();
			if (formView == null) {
				return false;
			}
			String entityId = ((ListView) formView).getBillFormId();
			FormConfig formConfig = FormMetadataCache.getListFormConfig(entityId);
			if (formConfig != null) {
				List<Plugin> plugins = formConfig.getPlugins();
				try {
					// Instantiates every enabled plugin class of the bill's list form and asks
					// each EpmCustomInterface for its flag, so the last such plugin wins. Any
					// exception during the scan ends it with whatever was found so far.
					for (Plugin plugin : plugins) {
						String className = plugin.getClassName();
						if (className != null && plugin.isEnabled()) {
							Object instance = TypesContainer.createInstance(className);
							if (instance instanceof EpmCustomInterface) {
								EpmCustomInterface customInterface = ((EpmCustomInterface) instance);
								isCheckOrg = customInterface.isCheckOrg();
							}
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
		// Unresolved means false, so org-check mode is on only when a plugin answered true.
		return isCheckOrg == null ? false : isCheckOrg;
	}

	private boolean isEB() {
		return AdjustUtil.isEB(this.getView(), this.getModelId());
	}

	private boolean isBGModel() {
		return AdjustUtil.isBG(this.getView(), this.getModelId());
	}

	private boolean isBgm() {
		return AdjustUtil.isBgm(this.getView(), this.getModelId());
	}

	private String getFormType() {
		// The formType custom parameter wins. Without it, the bill entity id decides between
		// adjust and adjpst, and any other entity falls back to adjust.
		String formType = (String) this.getView().getFormShowParameter().getCustomParam("formType");
		if (StringUtils.isEmpty(formType)) {
			IFormView formView = this.getView();
			if (formView != null) {
				String entityId = ((ListView) formView).getBillFormId();
				if ("bgm_adjustbill".equals(entityId) || "eb_adjustbill".equals(entityId)) {
					return EbAdjBillTypeEnum.adjust.getNumber();
				} else if ("bgm_adjpstbill".equals(entityId) || "eb_adjpstbill".equals(entityId)) {
					return EbAdjBillTypeEnum.adjpst.getNumber();
				}
			}
			return EbAdjBillTypeEnum.adjust.getNumber();
		}
		return formType;
	}
}
