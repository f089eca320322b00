/*
 * Drives the list of rule execution cases. The model and business model chosen in the header
 * fields filter the list, narrow each other's lookups, and are passed to the forms it opens.
 * Running cases starts from the execute button, which checks the selected rows' update status and
 * then either asks to auto-update waiting cases (confirmCallBack) or opens a modal range picker
 * (closedCallBack). Both paths end in execCase, which stops on unpublished rules, creates one log
 * per case, submits the prepared cases in one remote call and shows a job progress form. Deletion
 * is split between beforeDoOperation, which keeps the selection in delData and prunes execution
 * ranges, and afterDoOperation, which clears member references for the same ids.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class listens to the list control and both header lookups itself, so one instance handles
 * filtering, row loading, F7 lookups and hyperlinks for the page.
 */
public class RuleExecCaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, CommonMethod, SetFilterListener,
		CreateListDataProviderListener{

	/**
	 * Rows selected when the last operation started. beforeDoOperation writes it for every
	 * operation, and afterDoOperation reads it only after a Delete, so the two must run in that
	 * order on the same instance.
	 */
	private ListSelectedRowCollection delData;

	/**
	 * Five permission item identifiers, checked with the true flag before any list hyperlink is
	 * followed. The toolbar check in beforeItemClick uses a set holding only the first four of
	 * them.
	 */
	public static final Set<String> RULE_CASE_PERM_ITEM_SET = Sets.newHashSet(
			"47150e89000000ac",
			"47156aff000000ac",
			"4730fc9f000019ae",
			"4715a0df000000ac",
			"4715e1f1000000ac"
	);
	@Override
	public void initialize() {
		super.initialize();

	}

	@Override
	public void registerListener(EventObject e) {
		try {
			super.registerListener(e);
			// Without the list listeners, setFilter and createListDataProvider would never run,
			// and without the F7 listeners the lookups would not be narrowed. Failures go to
			// dealException instead of escaping.
			BillList billList = this.getControl("billlistap");
			billList.addHyperClickListener(this);
			billList.addSetFilterListener(this);
			billList.addCreateListDataProviderListener(this);

			BasedataEdit modelEdit = this.getControl("model");
			modelEdit.addBeforeF7SelectListener(this);
			BasedataEdit bizmodel = this.getControl("bizmodel");
			bizmodel.addBeforeF7SelectListener(this);
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#registerListener", ex);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		try {
			final Long modelId = getModelId();
			final Long bizModelId = getBizModelId();

			// Both ids must be set. Otherwise the "1" != 1 condition matches no row, so the list
			// stays empty rather than showing cases from every model.
			if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
				e.getQFilters().add(new QFilter("1", "!=", 1));
				return;
			}

			e.getQFilters().add(new QFilter("model", QCP.equals, modelId));
			e.getQFilters().add(new QFilter("bizmodel", QCP.equals, bizModelId));
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#setFilter", ex);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			/*
			看是否传入了参数（
			可以是从普通查询页面跳转过来的）
			*/
			String executeRuleCasePojoStr = ObjUtils.getString(this.getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));
			// Nothing is preset when the page was opened without the serialized pojo, which is
			// keyed by the pojo's class name.
			if (StringUtils.isBlank(executeRuleCasePojoStr)) {
				return;
			}
			// 这种从普通报表跳转过来的，只要模型和业务模型，其他不管
			ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(executeRuleCasePojoStr, ExecuteRuleCasePojo.class);
			// The pojo is cached so afterBindData can read it on this and later bindings without
			// going back to the show parameters.
			CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
			// 给表单模型数据赋值
			Long modelIdLong = executeRuleCasePojo.getModelIdLong();
			// Fills the header fields that getModelId and getBizModelId read, and so sets what
			// setFilter uses.
			this.getModel().setValue("model", modelIdLong);
			Long businessModelIdLong = executeRuleCasePojo.getBusinessModelIdLong();
			this.getModel().setValue("bizmodel", businessModelIdLong);

			// 没有默认显示的数据范围时，把默认数据范围设为默认显示
			QFilter qFilter = new QFilter("model", QCP.equals,modelIdLong);
			qFilter.and("bizmodelid",QCP.equals,businessModelIdLong);
			qFilter.and("defaultshowstatus", QCP.equals,true);
			if (!QueryServiceHelper.exists("eb_rulecaseexecrange",qFilter.toArray())){
				List<Object> params = new ArrayList<>(2);
				params.add(modelIdLong);
				params.add(businessModelIdLong);
				// This runs only when no range is flagged for default display. The range numbered
				// 'default' is switched from '0' to '1' directly in the table, and fmodifierfield
				// is copied into fcreaterfield. The trailing fdefaultshowstatus = '0' condition
				// means a repeat run changes nothing.
				String sql = "update t_eb_rulecaseexecrange set fdefaultshowstatus = '1',fcreaterfield = fmodifierfield where fmodelid = ? and fbizmodelid = ? and fnumber = 'default' and fdefaultshowstatus = '0'";
				DB.execute(BgBaseConstant.epm, sql,params.toArray());
			}
		}catch (Exception ex){
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterCreateNewData", ex);

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			// 缓存的数据，不能从参数中获取，否则关闭页面又打开，就有问题
			ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);
			// 从缓存再转一次，防止修改后，传过去的不是修改后的
			CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
			if (executeRuleCasePojo == null) {
				return;
			}
			// 需要选中的方案
			Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();
			BillList billList = this.getControl("billlistap");
			// A null or zero target id means no row is to be highlighted.
			if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
				return;
			}
			// Only rows in the collection the list currently holds are searched.
			ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();
			if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
				return;
			}
			// Finds the index of the row whose primary key equals the wanted id. For example, rows
			// with keys 11, 42 and 57 and a target of 42 give index 1.
			Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection, item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));
			// 无目标，则不需要选中
			if (targetIndexInteger == null) {
				return;
			}
			billList.selectRows(new int[]{targetIndexInteger});

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterBindData", ex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			super.propertyChanged(e);
			String propertyName = e.getProperty().getName();
			// Changing either header field clears the old selection, so execute or delete cannot
			// act on rows of the previous model. It then refreshes the list so setFilter applies
			// the new ids.
			if ("model".equals(propertyName) || "bizmodel".equals(propertyName)) {
				BillList billList = this.getControl("billlistap");
				billList.clearSelection();
				billList.refresh();
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#propertyChanged", ex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		try {
			String key = e.getProperty().getName();
			if (key.equals("model")) {
				PluginUtils.setModelFilter(e,this.getView());
			} else if (key.equals("bizmodel")){
				Long modelId = this.getModelId();
				// Only a null model id blocks the business model lookup, using a 1 = 0 condition.
				// Otherwise any other custom filters are dropped and the lookup is limited to the
				// chosen model.
				if (modelId==null) {
					e.getCustomQFilters().add(new QFilter("1", "=", 0));
				}else{
					e.getCustomQFilters().clear();
					e.getCustomQFilters().add(new QFilter("model", "=", modelId));
				}
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeF7Select", ex);
		}

	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		try {
			super.beforeItemClick(evt);
			String itemKey = evt.getItemKey();
			switch (itemKey) {
				case "bar_log":
				case "bar_execrange":
					// The log and range buttons check the first four items of
					// RULE_CASE_PERM_ITEM_SET, with the false flag instead of the true flag used
					// by the hyperlink handlers.
					final Set<String> itemPermissionSet = Sets.newHashSet(
							"47150e89000000ac",
							"47156aff000000ac",
							"4730fc9f000019ae",
							"4715a0df000000ac"
					);
					checkItemPermissionSet(itemPermissionSet, false);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeItemClick", e);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			switch (evt.getItemKey()) {
				// bar_exec only starts the checks. The actual run happens later, in the confirm or
				// close callback.
				case "bar_exec":
					this.showRuleCaseExecRangeSelForm();
					break;
				case "bar_log":
					openLogPage();
					break;
				case "bar_execrange":
					showExecRange();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#itemClick", e);
		}
	}

	/**
	 * 数据范围列表
	 */
	private void showExecRange() {
		ListShowParameter lsp = new ListShowParameter();
		// 支持多页签显示，根据模型ID保证唯一性
		lsp.setPageId("execrange_" + lsp.getBillFormId() + getModelId() + "_" + this.getView().getPageId());
		XKMerge.setMainNewTabPage(this.getView(), lsp, getBizAppId());

		lsp.setBillFormId("eb_rulecaseexecrange");
		// 按模型和业务模型过滤
		QFilter qFilter = new QFilter("model", "=", getModelId());
		QFilter bizModelQFilter = new QFilter("bizmodelid", "=", getBizModelId());
		// The opened list is limited to ranges of the current model and business model, and the
		// same two ids are also passed as custom params.
		lsp.getListFilterParameter().setQFilters(Lists.newArrayList(qFilter, bizModelQFilter));

		// param
		lsp.setCustomParam("modelId", getModelId());
		lsp.setCustomParam("bizmodelid", getBizModelId());
		this.getView().showForm(lsp);
	}


	/**
	 * Gate for executing the selected cases. It returns with a tip when nothing is selected or
	 * when any row is staging, updating or failed to update. That check runs first, so a selection
	 * mixing such a row with a waiting one only gets the tip. If any row waits for update, a
	 * Yes/No confirm tagged barExec replaces the range picker; otherwise the modal picker opens.
	 */
	private void showRuleCaseExecRangeSelForm() {
		BillList billList = this.getControl("billlistap");
		Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();

		if (billListPk == null || billListPk.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。",
					"bizRuleGroupListPlugin_41",
					"epm-eb-formplugin"));
			return;
		}
		// Loads the full case objects so each row's updatestatus can be read.
		DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
		// 判断是否存在非正确方案的状态
		Optional<CaseUpdateStatusEnum> statusEnumOptional = Arrays.stream(dojColl)
				.map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
				.filter(status -> CaseUpdateStatusEnum.STAGING == status
						|| CaseUpdateStatusEnum.UPDATE_ING == status
						|| CaseUpdateStatusEnum.UPDATE_FAIL == status)
				.findAny();
		if (statusEnumOptional.isPresent()) {
			this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_42",
					"epm-eb-formplugin", new Object[]{}));
			return;
		}


		// 判读是否存在待更新方案，如果有给出确认提示
		Optional<CaseUpdateStatusEnum> waitStatusEnumOptional = Arrays.stream(dojColl)
				.map(doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
				.filter(status -> CaseUpdateStatusEnum.UPDATE_WAIT == status)
				.findAny();
		if (waitStatusEnumOptional.isPresent()) {
			this.getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_22",
							"epm-eb-formplugin", new Object[]{}), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("barExec", this));
			return;
		}


		FormShowParameter showP = new FormShowParameter();
		showP.setFormId("eb_rulecaseexecrange_sel");
		showP.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback id equals the form id, which is what closedCallBack matches before
		// running the cases.
		showP.setCloseCallBack(new CloseCallBack(this, "eb_rulecaseexecrange_sel"));

		// param
		showP.setCustomParam("model", getModelId());
		showP.setCustomParam("bizModel", getBizModelId());
		// Case ids are passed as a Base64-serialized List<Long>, so the picker must deserialize
		// the same type.
		List<Long> ruleCaseIds = Arrays.stream(billListPk).map(IDUtils::toLong).collect(Collectors.toList());
		String ruleCaseIdsStr = SerializationUtils.serializeToBase64(ruleCaseIds);
		showP.setCustomParam("ruleCaseIds", ruleCaseIdsStr);
		this.getView().showForm(showP);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Acts only when the range picker returns data; closing the picker without data does
		// nothing.
		if (closedCallBackEvent.getActionId().equals("eb_rulecaseexecrange_sel")
				&& closedCallBackEvent.getReturnData() != null) {

			String returnData = (String) closedCallBackEvent.getReturnData();
			BillList billList = this.getControl("billlistap");
			// The selection is read again at close time instead of using the ids that were sent to
			// the picker.
			Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();

			if (billListPk == null || billListPk.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。",
						"bizRuleGroupListPlugin_41",
						"epm-eb-formplugin"));
				return;
			}
			// 开始执行方法代码
			DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
			// The returned string becomes the single selected range for every case.
			List<String> execRanges = Collections.singletonList(returnData);
			this.execCase(dojColl, execRanges);
		}
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {

		try {
			super.confirmCallBack(event);
			String callBackId = event.getCallBackId();
			if (!"barExec".equals(callBackId)) {
				return;
			}
			// 确定是更新的
			MessageBoxResult result = event.getResult();
			// dataChange is removed from the page cache whatever the answer, before a No returns.
			this.getPageCache().remove("dataChange");
			if(!MessageBoxResult.Yes.equals(result)){
				return;
			}

			BillList billList = this.getControl("billlistap");
			Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();

			if (billListPk == null || billListPk.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。",
						"bizRuleGroupListPlugin_41",
						"epm-eb-formplugin"));
				return;
			}
			// 开始执行方法代码
			DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
			// The confirm path passes no ranges, unlike closedCallBack, which passes the one from
			// the picker.
			this.execCase(dojColl, null);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#confirmCallBack", e);
		}
	}

	/**
	 * Runs in three passes over dojColl. First, if any rule-type case that does not allow
	 * disabling contains unpublished rules, the whole batch stops with one alert and no log is
	 * written. Second, one job log is created per case in the same order, so logIds.get(i) belongs
	 * to dojColl[i]. Last, each case is refreshed and wrapped with its log id. A failing case gets
	 * a tip and an EXEC_FAIL log while the rest continue, and only the successful cases are
	 * submitted, together.
	 */
	private void execCase(DynamicObject[] dojColl, List<String> selExecRangeStrList) {

		// 检查范围逻辑
		Map<String, Set<String>> unReleaseRuleMap = new LinkedHashMap<>(16);
		for (DynamicObject _doj : dojColl) {
			RuleCase ruleCase = RuleCase.of(_doj, true, selExecRangeStrList);
			// 非互斥的才需要判读
			if (!RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType()) || ruleCase.getAllowDisable()) {
				continue;
			}
			List<RuleRow> rowList = ruleCase.getRowList();
			if (CollectionUtils.isEmpty(rowList)) {
				continue;
			}
			// Rules whose status is false count as unpublished. For example, rows R1(true),
			// R2(false) and R3(false) give {R2, R3}.
			Set<String> unReleaseRules = rowList.stream()
					.filter(e -> !e.getRuleDto().getStatus())
					.map(e -> e.getRuleDto().getNumber())
					.collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(unReleaseRules)) {
				Set<String> unReleaseRuleSet = unReleaseRuleMap.computeIfAbsent(ruleCase.getCaseNumber(), k -> new LinkedHashSet<>(16));
				unReleaseRuleSet.addAll(unReleaseRules);
			}
		}
		if (!unReleaseRuleMap.isEmpty()) {
			List<String> tipNotificationStringList = new ArrayList<>(16);
			// Builds one alert line per case. For example, case C1 with R2 and R3 lists C1
			// followed by "R2,R3".
			unReleaseRuleMap.forEach((caseNum, unReleaseRuleNames) -> tipNotificationStringList.add(
					ResManager.loadResFormat("规则执行方案：%1，未发布的业务规则：%2",
							"bizRuleGroupListPlugin_45",
							"epm-eb-formplugin", caseNum, StringUtils.join(unReleaseRuleNames, ","))
			));
			// 展示一个动态表单
			DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
			dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示", "bizRuleGroupListPlugin_46", "epm-eb-formplugin"));
			dynamicAlertPojo.setDescriptionString(ResManager.loadKDString("规则执行方案中存在未发布的业务规则，无法执行。", "bizRuleGroupListPlugin_47", "epm-eb-formplugin"));
			dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
			dynamicAlertPojo.setOperationTypeString("know");
			DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
			return;
		}

		Long modelId = getModelId();
		List<Long> logIds = new LinkedList<>();
		for (DynamicObject doj : dojColl) {
			// Logs are created for all cases before any case is prepared, so a case that fails
			// later still has a log to mark as failed.
			Long jobLog = RuleExecLogService.getInstance().createJonLog(
					modelId,
					// 编码 + 名称
					doj.getString("number") + "-" + doj.getString("name"));
			logIds.add(jobLog);
		}

		List<Long> successSubmitLogIds = new LinkedList<>();
		List<RuleCaseExecContext> ruleCaseExecContexts = Lists.newArrayList();
		for (int i = 0; i < dojColl.length; i++) {
			Long logId = logIds.get(i);
			DynamicObject doj = dojColl[i];
			try {
				// RuleCase is built from the entity returned by updateCaseEntity, not from the row
				// loaded earlier.
				DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(doj);
				RuleCase ruleCase = RuleCase.of(_doj, true, selExecRangeStrList);

				ruleCaseExecContexts.add(new RuleCaseExecContext(ruleCase, logId));
				successSubmitLogIds.add(logId);
				// 记录日志
				writeLog("executeScheme",  new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin")
						, new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]成功。", "BizRuleGroupListPlugin2_59", "epm-eb-formplugin")
						, doj.getString("number"), doj.getString("name"));

			} catch (Exception e) {
				this.getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "",
						"epm-eb-formplugin", doj.getString("number")));
				// 失败记录执行日志
				RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
				// 记录操作日志
				writeLog("executeScheme",  new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin")
						, new MultiLangEnumBridge("执行规则方案“%1$s、%2$s”失败。", "BizRuleGroupListPlugin2_60", "epm-eb-formplugin")
						, doj.getString("number"), doj.getString("name"));
			}
		}
		if (!successSubmitLogIds.isEmpty()) {
			String appId = "eb";
			// The target app id comes from the BCS_SERVICE_APPID parameter, with "eb" passed in as
			// the default.
			String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
			// 提交成功的所有log，用一个任务执行
			DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecCaseService", "submitRuleCase", new Object[]{ruleCaseExecContexts});
			// 打开页面，展示是否成功
			JobInfo jobInfo = createJobInfo(successSubmitLogIds);
			JobFormInfo jobFormInfo = createJobFormInfo(jobInfo);
			JobForm.dispatch(jobFormInfo, getView());
		}
	}

	/**
	 * Wraps the job for JobForm.dispatch. It sets a caption, allows running in the background,
	 * sets a timeout of 60 * 60 = 3600, makes this page the parent and root, and registers the
	 * jobClose close callback.
	 */
	private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		String caption = ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin");
		jobFormInfo.setCaption(caption);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setTimeout(60 * 60);
		jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
		jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
		return jobFormInfo;
	}

	/**
	 * Describes a realtime job run by the current user in the current language and executed by the
	 * JobExecRuleTask class. A fresh UUID makes each dispatch a separate job.
	 */
	private JobInfo createJobInfo(List<Long> logIdList) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask");
		// 任务名称："等待执行业务规则"
		String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5",
				"epm-eb-formplugin", new Object[]{});
		jobInfo.setName(jobName);
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(60 * 60);
		jobInfo.setOverTime(true);
		jobInfo.setExecuteTime(60 * 60);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setFailNotify(true);
		jobInfo.setSuccessNotify(true);
		// Params carry page and app ids plus the log ids as a JSON array string, for example [101,
		// 102]. The log ids are the only business value among the params.
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("pageId", this.getView().getPageId());
		customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
		// 任务结果的页面标识
		FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
		customParams.put("formConfig", formConfig.getEntityTypeId());
		customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
		customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
		//业务参数
		customParams.put("logId", JsonUtils.getJsonString(logIdList));
		jobInfo.setParams(customParams);
		return jobInfo;
	}

	/**
	 * Opens the execution log list in a new tab under this page, passing only the model id and not
	 * the business model.
	 */
	public void openLogPage(){
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setFormId("bos_list");
		formShowParameter.setBillFormId("eb_ruleexeccaselog");
		formShowParameter.setParentPageId(this.getView().getPageId());
		// param
		formShowParameter.setCustomParam("modelId", getModelId());
		XKMerge.setMainNewTabPage(this.getView(), formShowParameter, getBizAppId());
		formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志列表","bizRuleGroupListPlugin_43",
				"epm-eb-formplugin"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			super.beforeDoOperation(args);
			// Stored for every operation, not only delete, so afterDoOperation sees the rows of
			// the most recent operation.
			delData = args.getListSelectedData();
			String opType = ((FormOperate) args.getSource()).getType();
			if(opType.equals("delete")){
				Object[] primaryKeyValues = delData.getPrimaryKeyValues();
				if(primaryKeyValues != null && primaryKeyValues.length > 0){
					// Loads every execution range whose multi-select case field references any
					// case being deleted.
					DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load(
							"eb_rulecaseexecrange",
							"id,ruleexeccaseids",
							new QFilter("ruleexeccaseids.fbasedataid_id", "in", primaryKeyValues).toArray());
					if (ruleCaseSelRanges != null && ruleCaseSelRanges.length > 0) {
						// 查询删除执行方案以后是否还有执行方案
						Set<Long> delRuleRangeIdSet = new HashSet<>(ruleCaseSelRanges.length);
						// Primary keys are cast to Long so they match the ids read from the range
						// entries.
						Set<Long> ids = Arrays.stream(primaryKeyValues).map(x -> (Long)x).collect(Collectors.toSet());
						for (DynamicObject ruleCaseSelRange : ruleCaseSelRanges) {
							DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection("ruleexeccaseids");
							// For example, a range listing cases 1 and 2 keeps case 2 when case 1
							// is deleted. If both are deleted, the range becomes empty and is
							// queued for removal.
							ruleExecCaseIds.removeIf(e -> ids.contains(e.getLong("fbasedataid_id")));
							// 如果可执行规则方案已经是空的了，删除执行范围
							if (ruleExecCaseIds.isEmpty()) {
								delRuleRangeIdSet.add(ruleCaseSelRange.getLong("id"));
							}
						}
						// All touched ranges are saved first and the emptied ones deleted
						// afterwards, so no kept range still lists a deleted case.
						SaveServiceHelper.save(ruleCaseSelRanges);
						if(!delRuleRangeIdSet.isEmpty()){
							DeleteServiceHelper.delete("eb_rulecaseexecrange", new QFilter("id", "in", delRuleRangeIdSet).toArray());
						}
					}
				}
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeDoOperation", e);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);
			// Only a Delete source triggers cleanup. It relies on delData from beforeDoOperation
			// to send the deleted ids to MemberQuoteService with the RuleCase resource type.
			if (args.getSource() instanceof Delete) {
				if (delData != null) {
					List<Object> ids = delData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
					DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.RuleCase.getType(), ids});
				}
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterDoOperation", e);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent args) {
		try {
			BillShowParameter billShowParameter = args.getParameter();
			// Only base-data style show parameters are checked; other bills open unchanged.
			if (!(billShowParameter instanceof BaseShowParameter)) {
				return;
			}
			final Long modelId = getModelId();
			final Long bizModelId = getBizModelId();
			// A missing model is reported before a missing business model, so at most one tip
			// appears.
			if (IDUtils.isEmptyLong(modelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbShareDimensionList2Plugin_0",
						"epm-eb-formplugin", new Object[]{}));
				args.setCancel(true);
			} else if (IDUtils.isEmptyLong(bizModelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DiffAnalyzeSchemeListPlugin_15",
						"epm-eb-formplugin", new Object[]{}));
				args.setCancel(true);
			}
			// Both header ids are passed to the opened case form.
			billShowParameter.setCustomParam("modelId", modelId);
			billShowParameter.setCustomParam("bizmodelid", getBizModelId());

			// 方案更新中时不允许打开
			Object pkId = billShowParameter.getPkId();
			DynamicObject doj = QueryServiceHelper.queryOne("eb_ruleexeccase",
					"updatestatus",
					new QFilter("id", "=", pkId).toArray());
			// Opening continues when no case matches the pk or when its status is anything other
			// than updating.
			if (doj == null || !CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(doj.getString("updatestatus"))) {
				return;
			}
			// 提示，并禁止打开
			this.getView().showTipNotification(ResManager.loadKDString("方案更新中，请更新完后再编辑。", "EbShareDimensionList2Plugin_3",
					"epm-eb-formplugin", new Object[]{}));
			args.setCancel(true);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeShowBill", e);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		try {
			// Both hyperlink events run the same five-item check with the true flag.
			checkItemPermissionSet(RULE_CASE_PERM_ITEM_SET, true);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#hyperLinkClick", e);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		try {
			checkItemPermissionSet(RULE_CASE_PERM_ITEM_SET, true);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#billListHyperLinkClick", e);
		}
	}

	@Override
	public Long getModelId() {
		return this.getValue("model", "id");
	}

	/**
	 * Reads the id of the business model header field, used alongside the model id in filters and
	 * in the params passed to opened forms.
	 */
	public Long getBizModelId() {
		return this.getValue("bizmodel", "id");
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		try {
			// Each page fetched through this provider is changed in place before it is shown.
			// Range-type rows with allowdisable set to true are returned as false and written back
			// in one batch.
			args.setListDataProvider(new ListDataProvider() {
				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					// Only rows of the requested page (start, limit) are examined, so rows on
					// other pages stay unchanged until they are loaded.
					DynamicObjectCollection allRows = super.getData(start, limit);
					List<Object[]> updateParameters = new ArrayList<>(16);
					allRows.forEach(row -> {
						String type = row.getString("type");
						if (!RuleExecCaseTypeEnum.RANGE.getCode().equals(type)) {
							return;
						}
						boolean allowDisable = row.getBoolean("allowdisable");
						if (allowDisable) {
							row.set("allowdisable", false);
							// For example, a page with range row 7 and rule row 8, both allowing
							// disable, adds only {"0", 7}; row 8 keeps its flag.
							updateParameters.add(new Object[]{"0", row.getLong("id")});
						}
					});
					// The batch runs only when some row changed, which saves a database call for
					// pages where nothing needs changing.
					if (!updateParameters.isEmpty()) {
						DB.executeBatch(BgBaseConstant.epm, "update t_eb_ruleexeccase set fallowdisable = ? where fid = ?", updateParameters);
					}
					return allRows;
				}
			});
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#createListDataProvider", e);
		}
	}
}
