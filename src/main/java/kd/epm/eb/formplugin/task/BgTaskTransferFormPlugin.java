/*
 * Drives a page for searching and transferring budget tasks. The filter panel narrows task
 * packages, tasks, templates and dimension members. A search lists the matching task process rows
 * with their executors and supervisors, so the user can hand selected rows to someone else. A
 * search runs getTaskPackageMap, getTaskMap, getTaskProcessCollection, getTaskTemplateIds and
 * getTaskTransferList in that order, each stage feeding its ids into the next query, and
 * fillEntryEntity writes the result into the grid. The instance field taskOrgStateMap is filled by
 * getTaskTemplateIds and read by getTaskStateMap, so the two must run in that order within one
 * search. For users who are not model managers, the task packages they may see are cached per page
 * together with the task, org and template keys allowed in each package; the transfer button opens
 * a modal settings form whose callback reruns the search.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.task.command.TaskTransferHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Extends the report plugin so the filter panel's search drives the grid, and listens for picker
 * opens to scope each F7 and for grid binding to grey out closed tasks.
 */
public class BgTaskTransferFormPlugin extends ReportFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {
	private static final kd.bos.logging.Log LOG = LogFactory.getLog(BgTaskTransferFormPlugin.class);

	private static final String MODEL = "model";
	private static final String BIZMODEL = "bizmodel";
	private static final String TASK_PACKAGE = "task_package";
	private static final String TASK = "task";
	private static final String BUDGET_PERIOD = "budget_period";
	private static final String VERSION = "version";
	private static final String DATA_TYPE = "data_type";

	private static final String ENTRY_ENTITY = "entryentity1";

	private static final String BTN_TRANSFER = "btn_transfer";
	private static final String TEMPLATE = "template";
	/**
	 * Comma-separated list that registerListener splits. executor and supervisor are registered
	 * too, but they fall to the default branch in beforeF7Select, so their pickers open without
	 * filters added here.
	 */
	private static final String F7_KEYS = MODEL + "," + BIZMODEL + "," + TASK_PACKAGE + "," + TASK + "," + "executor" + "," + "supervisor" + "," + BUDGET_PERIOD + "," + VERSION + "," + DATA_TYPE + "," + TEMPLATE;
	/**
	 * Maps each member-picker property to the number of its system dimension, which beforeF7Select
	 * uses to open the member F7 on the right dimension.
	 */
	private static HashMap<String, String> dimensionMap = new HashMap<>(3);

	static {
		dimensionMap.put(BUDGET_PERIOD, SysDimensionEnum.BudgetPeriod.getNumber());
		dimensionMap.put(VERSION, SysDimensionEnum.Version.getNumber());
		dimensionMap.put(DATA_TYPE, SysDimensionEnum.DataType.getNumber());
	}

	/**
	 * Limit on rows written by fillEntryEntity: once the loop index passes this value it logs and
	 * stops writing values.
	 */
	private static final int MAX_SIZE = 100000;

	/**
	 * Maps a "taskId!!orgId!!templateId" key to the report process status found for that exact
	 * combination. getTaskTemplateIds clears and refills it on each search, and getTaskStateMap
	 * reads it.
	 */
	private Map<String, String> taskOrgStateMap = new HashMap<>(16);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only keys whose control exists on the form as a BasedataEdit get the listener, so a key
		// with no control is skipped.
		String[] f7Keys = F7_KEYS.split(",");
		for (String key : f7Keys) {
			BasedataEdit basedataEdit = this.getControl(key);
			if (basedataEdit != null) {
				basedataEdit.addBeforeF7SelectListener(this);
			}
		}
		this.addItemClickListeners("toolbarap");


		// The filter panel's search button calls search directly, and search rebuilds the grid
		// from scratch.
		ReportFilter reportFilter = this.getControl("reportfilterap");
		reportFilter.addSearchListener(this::search);

		// Binding data to the grid triggers entryGridBindData, which applies the closed-task
		// colouring.
		EntryGrid dispatchGrid = this.getControl(ENTRY_ENTITY);
		dispatchGrid.addDataBindListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Reads the model the user last worked with. When none resolves, the page shows an error
		// and leaves the model empty, so later searches and pickers stop at their own model
		// checks.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
		if (IDUtils.isNull(model)) {
			getView().showErrorNotification(ResManager.loadKDString("请先选择体系。",
					"BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		this.getModel().setValue(MODEL, model);
		// The grid is only for choosing rows to transfer, so editing its cells is switched off.
		this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The cast assumes every registered picker opens as a list. Filters added to qFilters go
		// straight into that list's filter parameter.
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

		String propName = beforeF7SelectEvent.getProperty().getName();
		// getModelId returns 0 when no model is set, which is the value the checks below compare
		// against.
		Long modelId = getModelId();
		switch (propName) {
			case MODEL: {
				// The model picker keeps the control's own filters and adds the ones ModelUtil
				// gives for this view, then replaces the list filter parameter as a whole.
				List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList<>();
				}
				qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
				break;
			}
			case BIZMODEL: {
				if (modelId == 0) {
					getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				qFilters.add(new QFilter("model", "=", modelId));
				break;
			}
			case TASK_PACKAGE: {
				if (modelId == 0) {
					getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				qFilters.add(new QFilter("model", "=", modelId));
				// Each multi-select field narrows the package list only when the user has picked
				// at least one value; an empty pick places no limit on that field.
				DynamicObjectCollection bizModel = this.getModel().getDataEntity().getDynamicObjectCollection(BIZMODEL);
				if (CollectionUtils.isNotEmpty(bizModel)) {
					Set<Long> bizModelIds = bizModel.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
					qFilters.add(new QFilter(BIZMODEL, "in", bizModelIds));
				}

				DynamicObjectCollection budgetPeriod = this.getModel().getDataEntity().getDynamicObjectCollection(BUDGET_PERIOD);
				if (CollectionUtils.isNotEmpty(budgetPeriod)) {
					Set<Long> budgetPeriodIds = budgetPeriod.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
					qFilters.add(new QFilter("year", "in", budgetPeriodIds));
				}

				DynamicObjectCollection version = this.getModel().getDataEntity().getDynamicObjectCollection(VERSION);
				if (CollectionUtils.isNotEmpty(version)) {
					Set<Long> versionIds = version.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
					qFilters.add(new QFilter("version", "in", versionIds));
				}

				DynamicObjectCollection dataType = this.getModel().getDataEntity().getDynamicObjectCollection(DATA_TYPE);
				if (CollectionUtils.isNotEmpty(dataType)) {
					Set<Long> dataTypeIds = dataType.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
					qFilters.add(new QFilter("datatype", "in", dataTypeIds));
				}
				// Non-managers see only packages whose ids are keys of the map returned for this
				// model. Its values hold the allowed task!!org!!template keys, and the map is
				// cached so the search can reuse it without computing it again.
				boolean modelManager = MemberPermHelper.isModelManager(modelId);
				if (!modelManager) {
					Map<Long, Set<String>> taskPackageMap = TaskTransferHelper.getUserTaskPackageMap(modelId);
					LOG.info(String.format("userManageTaskOrg:%s", SerializationUtils.toJsonString(taskPackageMap)));
					Set<Long> taskPackageIds = new HashSet<>(16);
					if (!CollectionUtils.isEmpty(taskPackageMap)) {
						taskPackageIds.addAll(taskPackageMap.keySet());
						getView().getPageCache().put("taskPackageCache", SerializationUtils.serializeToBase64(taskPackageMap));
					}
					qFilters.add(new QFilter("id", "in", taskPackageIds));
				}
				// When the service returns ids, the list is further limited to them; an empty
				// result adds no filter.
				Set<Long> existNoUnableTaskPackageIds = BgTaskDeployListService.getInstance().getExistNoUnableTaskPackageIds(modelId);
				if (!existNoUnableTaskPackageIds.isEmpty()) {
					qFilters.add(new QFilter("id", "in", existNoUnableTaskPackageIds));
				}
				break;
			}
			case TASK: {
				// Tasks can be picked only after at least one package is chosen. They are limited
				// to those packages and to tasks whose closed state is not UNABLE.
				DynamicObjectCollection taskPackage = this.getModel().getDataEntity().getDynamicObjectCollection(TASK_PACKAGE);
				if (CollectionUtils.isEmpty(taskPackage)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择任务包名称。", "BgTaskTransferFormPlugin_1", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				Set<Long> taskPackageIds = taskPackage.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
				qFilters.add(new QFilter("tasklist", "in", taskPackageIds));

				qFilters.add(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
				break;
			}
			case BUDGET_PERIOD:
			case VERSION:
			case DATA_TYPE: {
				if (modelId == 0) {
					getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Opens the multi-select member picker on the dimension mapped for this property;
				// the root member cannot be chosen.
				MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimensionMap.get(propName)), ListSelectedRow.class.getName());
				f7Param.setCanSelectRoot(false);
				NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
				break;
			}
			case TEMPLATE: {
				if (IDUtils.isNull(modelId)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Templates are limited to the ids TaskTransferHelper derives from the model and
				// the current form values.
				Set<Long> templateIds = TaskTransferHelper.getTemplateIds(modelId, getModel());
				qFilters.add(new QFilter("id", "in", templateIds));
				break;
			}
			default: {
				return;
			}
		}

	}


	@Override
	public Long getModelId() {
		// Returns 0 rather than null when no model is chosen, so callers that unbox and compare
		// with 0 get a plain number.
		long modelId = 0;
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}


	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		if (BTN_TRANSFER.equals(itemKey)) {
			EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
			// Selected indexes refer to the grid's current rows. Each row is read back from the
			// model to build one transfer entry.
			int[] selectedRows = entryGrid.getSelectRows();
			if (selectedRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择任务进行转交。", "BgTaskTransferFormPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}

			List<TaskTransferDto> taskList = new ArrayList<>(selectedRows.length);
			for (int i = 0; i < selectedRows.length; i++) {
				DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRows[i]);
				if (rowObj != null) {
					Long taskId = rowObj.getLong("taskid");
					String taskPackageName = rowObj.getString("task_package_name");

					// These ids are the comma-joined strings built by getTaskTransferList, already
					// narrowed to the executors and supervisors that were queried.
					String executorIds = rowObj.getString("executorids");

					String supervisorIds = rowObj.getString("supervisorids");

					Long orgId = rowObj.getLong("orgid");
					TaskTransferDto taskTransferDto = new TaskTransferDto();
					taskTransferDto.setTaskId(taskId);
					taskTransferDto.setTaskPackageName(taskPackageName);
					taskTransferDto.setExecutorIds(executorIds);
					taskTransferDto.setSupervisorIds(supervisorIds);
					taskTransferDto.setOrgId(orgId);
					taskTransferDto.setTemplateId(rowObj.getLong("templateid"));

					taskList.add(taskTransferDto);
				}

			}
			// Rows that could not be read are skipped, and when none remain no form is opened.
			if (taskList.size() == 0) {
				return;
			}

			final FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("eb_tasktransfer_settings");
			parameter.setCustomParam("modelId", this.getModelId());
			// The task list travels to the settings form as a Base64 string. The close callback
			// with action transfer_callback brings control back to closedCallBack.
			parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(taskList));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
			parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
			this.getView().showForm(parameter);
		}
	}


	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final Object returnData = closedCallBackEvent.getReturnData();
		// A null return means the settings form closed without a transfer, so nothing is shown or
		// refreshed.
		if (returnData == null) {
			return;
		}
		final String actionId = closedCallBackEvent.getActionId();
		if ("transfer_callback".equals(actionId)) {
			getView().showSuccessNotification(ResManager.loadKDString("转交成功。", "BgTaskTransferFormPlugin_5", "epm-eb-formplugin", new Object[0]));
			// search ignores its event argument, so passing null reruns the query with the current
			// filter values.
			this.search(null);
		}
	}


	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			// The cached package permissions belong to one model, so they are dropped before
			// another model is used.
			getView().getPageCache().remove("taskPackageCache");
			Long modelId = getModelId();
			if (IDUtils.isNotNull(modelId)) {
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			}

		}
	}

	public void search(final SearchEvent event) {
		// Old rows are cleared first, so any early return below leaves the grid empty rather than
		// showing results from an earlier search.
		this.getModel().deleteEntryData(ENTRY_ENTITY);

		Long modelId = getModelId();
		if (IDUtils.isNull(modelId)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskTransferFormPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}

		DynamicObjectCollection qryExecutors = this.getModel().getDataEntity().getDynamicObjectCollection("executor");
		DynamicObjectCollection qrySupervisors = this.getModel().getDataEntity().getDynamicObjectCollection("supervisor");
		// With neither executors nor supervisors chosen, the search stops here. With either one
		// chosen, getTaskProcessCollection and getTaskTransferList filter on it.
		if (CollectionUtils.isEmpty(qryExecutors) && CollectionUtils.isEmpty(qrySupervisors)) {
			getView().showTipNotification(ResManager.loadKDString("请选择执行人或监督人。", "BgTaskTransferFormPlugin_4", "epm-eb-formplugin", new Object[0]));
			return;
		}


		// Stops with an empty grid when no package passes the filters or the user's permissions.
		Map<Object, DynamicObject> taskPackageMap = getTaskPackageMap(modelId);
		if (CollectionUtils.isEmpty(taskPackageMap)) {
			LOG.info("[BgTaskDeliverFormPlugin#search] taskPackageMap is empty");
			return;
		}


		// Task ids come from the package ids found above. qryExecutorIds stays null when no
		// executor is chosen, and both later stages read that as no executor filter.
		Map<Object, DynamicObject> taskMap = getTaskMap(taskPackageMap.keySet());

		Set<Long> qryExecutorIds = null;
		if (CollectionUtils.isNotEmpty(qryExecutors)) {
			qryExecutorIds = qryExecutors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());

		}

		DynamicObject[] taskProcessArr = getTaskProcessCollection(taskMap, qryExecutorIds);

		if (taskProcessArr.length == 0) {
			LOG.info("[BgTaskDeliverFormPlugin#search] not found any task");
			return;
		}

		// Besides returning template statuses, this call fills taskOrgStateMap, which
		// getTaskTransferList reads through getTaskStateMap, so it must run before that call.
		Map<Long, String> templateStatusMap = getTaskTemplateIds(modelId, taskProcessArr, taskMap, taskPackageMap);
		if (CollectionUtils.isEmpty(templateStatusMap)) {
			LOG.info("[BgTaskDeliverFormPlugin#search] not found any template");
			return;
		}

		List<TaskTransferDto> taskTransferDtoList = getTaskTransferList(taskProcessArr, qryExecutorIds, taskMap, templateStatusMap);
		fillEntryEntity(taskTransferDtoList);
	}


	/**
	 * Queries report processes that match the process rows' template, org, period, version and
	 * data type, optionally narrowed by the chosen task state, and returns the last status seen
	 * per template; an empty result ends the search. Example: a process row with task 11, org 22
	 * and template 33 in a package with year 44, version 55 and data type 66 maps "11!!22!!33" to
	 * "33!!22!!44!!55!!66". A report process with those five ids and status s then makes
	 * taskOrgStateMap map "11!!22!!33" to s.
	 */
	private Map<Long, String> getTaskTemplateIds(Long modelId, DynamicObject[] taskProcessArr, Map<Object, DynamicObject> taskMap, Map<Object, DynamicObject> taskPackageMap) {
		List<ReportProcess> reportProcessList = new ArrayList<>(taskProcessArr.length);
		taskOrgStateMap.clear();
		Map<String, String> processReportKeyMap = new HashMap<>(taskProcessArr.length);
		StringBuilder stringBuilder = new StringBuilder(100);
		for (DynamicObject taskProcess : taskProcessArr) {
			Long taskId = taskProcess.getLong("task.id");
			// The task map is keyed by task id and the package map by package id, so each process
			// row reaches its package's year, version and data type through its task.
			DynamicObject taskObj = taskMap.get(taskId);
			Long taskPackageId = taskObj.getLong("tasklist.id");
			DynamicObject taskPackage = taskPackageMap.get(taskPackageId);
			stringBuilder.setLength(0);
			ReportProcess reportProcess = new ReportProcess(modelId, taskProcess.getLong("template.id"), taskProcess.getLong("org.id"), taskPackage.getLong("year.id"), taskPackage.getLong("datatype.id"), taskPackage.getLong("version.id"), stringBuilder);
			reportProcessList.add(reportProcess);
			// The value key lists template, org, year, version and data type in the same order as
			// the report key built below, so the two can be matched as plain strings.
			processReportKeyMap.put(taskId + "!!" + taskProcess.getLong("org.id") + "!!" + taskProcess.getLong("template.id"), taskProcess.getLong("template.id") + "!!" + taskProcess.getLong("org.id") + "!!" + taskPackage.getLong("year.id") + "!!" + taskPackage.getLong("version.id") + "!!" + taskPackage.getLong("datatype.id"));
		}

		QFilter reportFilter = new QFilter("model", "=", modelId);
		Set<Long> templateIds = reportProcessList.stream().map(reportProcess -> reportProcess.getTemplateId()).collect(Collectors.toSet());
		// Each dimension is filtered with its own "in" set, so the query can also match
		// combinations that no single process row had. Each process row then reads the status
		// of its own full combination.
		reportFilter.and(new QFilter("template.id", "in", templateIds));

		Set<Long> orgIds = reportProcessList.stream().map(reportProcess -> reportProcess.getEntityId()).collect(Collectors.toSet());
		reportFilter.and(new QFilter("entity.id", "in", orgIds));

		Set<Long> periodIds = reportProcessList.stream().map(reportProcess -> reportProcess.getPeriodId()).collect(Collectors.toSet());
		reportFilter.and(new QFilter("period.id", "in", periodIds));

		Set<Long> versionIds = reportProcessList.stream().map(reportProcess -> reportProcess.getVersionId()).collect(Collectors.toSet());
		reportFilter.and(new QFilter("version.id", "in", versionIds));

		Set<Long> dataTypeIds = reportProcessList.stream().map(reportProcess -> reportProcess.getDataTypeId()).collect(Collectors.toSet());
		reportFilter.and(new QFilter("datatype.id", "in", dataTypeIds));

		// With task state undo, the query keeps only the three listed status codes, and with done
		// only the one code. Any other state adds no status filter.
		String taskState = this.getModel().getDataEntity().getString("task_state");
		if (TaskProcessStateEnum.UNDO.getCode().equals(taskState)) {
			List<String> stateList = Arrays.asList("0", "3", "7");

			reportFilter.and(new QFilter("status", "in", stateList));
		} else if (TaskProcessStateEnum.DONE.getCode().equals(taskState)) {
			reportFilter.and(new QFilter("status", "=", "5"));
		}

		// Only ids and status are needed here, so a plain query is used instead of loading full
		// objects.
		DynamicObjectCollection reportProcessArr = QueryServiceHelper.query("eb_reportprocess", "template.id,entity.id,period.id,version.id,datatype.id,status", reportFilter.toArray());

		if (CollectionUtils.isNotEmpty(reportProcessArr)) {
			// The template map keeps the last status read per template; each process row's own
			// status is matched by template, org, period, version and data type.
			Map<String, String> reportStatusMap = new HashMap<>(reportProcessArr.size());
			Map<Long, String> templateStateMap = new HashMap<>(reportProcessArr.size());
			for (DynamicObject reportProcess : reportProcessArr) {
				Long templateId = reportProcess.getLong("template.id");
				String status = reportProcess.getString("status");
				templateStateMap.put(templateId, status);
				reportStatusMap.put(templateId + "!!" + reportProcess.getLong("entity.id") + "!!" + reportProcess.getLong("period.id") + "!!" + reportProcess.getLong("version.id") + "!!" + reportProcess.getLong("datatype.id"), status);
			}
			// Only process rows whose full five-part key came back from the query get an entry;
			// the rest stay out of taskOrgStateMap.
			for (Map.Entry<String, String> entry : processReportKeyMap.entrySet()) {
				String status = reportStatusMap.get(entry.getValue());
				if (status != null) {
					taskOrgStateMap.put(entry.getKey(), status);
				}
			}
			return templateStateMap;
		}
		// No matching report process yields an empty map, and search then logs and stops.
		return Collections.emptyMap();

	}

	private void fillEntryEntity(List<TaskTransferDto> taskTransferDtoList) {
		if (CollectionUtils.isEmpty(taskTransferDtoList)) {
			return;
		}
		// Rows are created in one batch and their values are set directly on the row objects
		// between beginInit and endInit. updateView then redraws the grid.
		this.getModel().beginInit();
		this.getModel().getDataEntity(true);
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, taskTransferDtoList.size());
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		for (int i = 0; i < taskTransferDtoList.size(); i++) {
			if (i > MAX_SIZE) {
				LOG.info("[BgTaskDeliverFormPlugin#fillEntryEntity] taskTransferDtoList size > 100000");
				break;
			}

			TaskTransferDto taskTransferDto = taskTransferDtoList.get(i);
			DynamicObject object = entryEntity.get(i);
			object.set("task_package_name", taskTransferDto.getTaskPackageName());
			object.set("taskid", taskTransferDto.getTaskId());
			object.set("task_name", taskTransferDto.getTaskName());
			object.set("templateid", taskTransferDto.getTemplateId());
			object.set("templatename", taskTransferDto.getTemplateName());
			object.set("task_state_name", taskTransferDto.getTaskStateName());
			object.set("subtaskstatus", taskTransferDto.getSubTaskStatus().getValue());
			object.set("orgid", taskTransferDto.getOrgId());
			object.set("org_name", taskTransferDto.getOrgName());

			object.set("executorids", taskTransferDto.getExecutorIds());
			object.set("executor_name", taskTransferDto.getExecutorNames());

			object.set("supervisorids", taskTransferDto.getSupervisorIds());
			object.set("supervisor_name", taskTransferDto.getSupervisorNames());

			// Dates are written as yyyy-MM-dd text, and a null start or end date leaves that cell
			// unset.
			Date startDate = taskTransferDto.getStartData();
			if (startDate != null) {
				object.set("begin_date", DateTimeUtils.format(startDate, "yyyy-MM-dd"));
			}
			Date endDate = taskTransferDto.getEndDate();
			if (endDate != null) {
				object.set("end_date", DateTimeUtils.format(endDate, "yyyy-MM-dd"));
			}
			object.set("modifier_name", taskTransferDto.getModifierName());
			// The modify date keeps the time of day as well, in yyyy-MM-dd HH:mm:ss form.
			object.set("modify_date", DateTimeUtils.format(taskTransferDto.getModifyDate(), "yyyy-MM-dd HH:mm:ss"));


		}
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);

	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		setCloseTaskFontColor();
	}

	/**
	 * Greys the task name text of each row whose sub-task status equals the CLOSE value. With no
	 * rows, or no closed rows, no style is sent to the grid.
	 */
	private void setCloseTaskFontColor() {
		int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
		if (rowCount <= 0) {
			return;
		}
		List<CellStyle> styleList = new ArrayList<>(16);
		for (int i = 0; i < rowCount; i++) {
			if (SubTaskStatusEnum.CLOSE.getValue().equals(getModel().getValue("subtaskstatus", i))) {
				CellStyle style = new CellStyle();
				style.setFieldKey("task_name");
				style.setRow(i);
				style.setForeColor("#999999");
				styleList.add(style);
			}
		}
		if (!styleList.isEmpty()) {
			EntryGrid control = this.getControl(ENTRY_ENTITY);
			control.setCellStyle(styleList);
		}
	}

	/**
	 * Turns process rows into one transfer DTO per distinct task, org and template. A row is kept
	 * only if its template has a report status, its key has an entry in the task state map, and,
	 * for non-managers, its key is allowed for its package. The executors and supervisors shown on
	 * each row are narrowed to those the user queried, and the list is sorted by package sequence,
	 * then task sequence.
	 */
	private List<TaskTransferDto> getTaskTransferList(DynamicObject[] taskProcessArr, Set<Long> qryExecutorIds,
													  Map<Object, DynamicObject> taskMap, Map<Long, String> templateStatusMap) {
		Set<Long> qrySupervisorIds = null;
		DynamicObjectCollection supervisors = this.getModel().getDataEntity().getDynamicObjectCollection("supervisor");
		if (CollectionUtils.isNotEmpty(supervisors)) {
			qrySupervisorIds = supervisors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
		}

		Map<String, Set<String>> taskStateMap = getTaskStateMap(taskProcessArr, templateStatusMap);

		Set<Long> taskTemplateIds = templateStatusMap.keySet();

		Set<String> taskSet = new HashSet<>(taskProcessArr.length);

		Map<Long, Set<String>> taskPackageMap = null;
		// The cache key is written only for users who are not model managers, so for managers
		// taskPackageMap stays null and no per-package check is made.
		String taskPackageCache = getView().getPageCache().get("taskPackageCache");
		if (StringUtils.isNotEmpty(taskPackageCache)) {
			taskPackageMap = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(taskPackageCache);
		}

		List<TaskTransferDto> taskTransferDtoList = new ArrayList<>(taskProcessArr.length);
		for (DynamicObject taskProcessObj : taskProcessArr) {
			Long templateId = taskProcessObj.getLong("template.id");
			if (!taskTemplateIds.contains(templateId)) {
				continue;
			}

			Long taskId = taskProcessObj.getLong("task.id");
			Long orgId = taskProcessObj.getLong("org.id");

			DynamicObject taskObj = taskMap.get(taskId);
			if (taskObj != null) {
				Long taskPackageId = taskObj.getLong("tasklist.id");
				// A package missing from the map, or a task missing from taskMap, skips this check
				// and the row is kept.
				if (taskPackageMap != null) {
					Set<String> taskOrgSet = taskPackageMap.get(taskPackageId);
					if (taskOrgSet != null) {
						String taskOrgTemplate = taskId + "!!" + orgId + "!!" + templateId;
						boolean contains = taskOrgSet.contains(taskOrgTemplate);
						if (!contains) {
							continue;
						}
					}
				}

			}


			// The first process row for a key wins. Later rows with the same key, and keys that
			// getTaskStateMap left out, are skipped.
			if (taskSet.contains(taskId + "!!" + orgId + "!!" + templateId) || !taskStateMap.containsKey(taskId + "!!" + orgId + "!!" + templateId)) {
				continue;
			} else {
				taskSet.add(taskId + "!!" + orgId + "!!" + templateId);
			}

			// Executors outside the queried set are removed from the loaded row's own collection
			// before ids and names are joined. With no executor query, every executor is kept.
			DynamicObjectCollection executorColl = taskProcessObj.getDynamicObjectCollection("executors");
			if (CollectionUtils.isNotEmpty(qryExecutorIds)) {
				Iterator<DynamicObject> iterator = executorColl.iterator();
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					Long executorId = next.getLong("fbasedataid.id");
					if (!qryExecutorIds.contains(executorId)) {
						iterator.remove();
					}
				}
			}
			// Ids and names are gathered into separate hash sets, so duplicates collapse and the
			// joined order of ids need not match the order of names.
			Set<String> executorIds = executorColl.stream().map(dynamicObject -> String.valueOf(dynamicObject.getLong("fbasedataid.id"))).collect(Collectors.toSet());
			Set<String> executorNames = executorColl.stream().map(dynamicObject -> dynamicObject.getString("fbasedataid.name")).collect(Collectors.toSet());
			String executorShowIds = "";
			if (CollectionUtils.isNotEmpty(executorColl)) {
				executorShowIds = String.join(",", executorIds);
			}
			String executorShowNames = "";
			if (CollectionUtils.isNotEmpty(executorNames)) {
				executorShowNames = String.join(",", executorNames);
			}


			Set<String> supervisorIds = new HashSet<>(16);
			Set<String> supervisorNames = new HashSet<>(16);
			DynamicObjectCollection entryColl = taskProcessObj.getDynamicObjectCollection("entryentity");

			// Supervisors are pruned the same way as executors, from the row's supervisor entries,
			// and only when a supervisor query exists.
			if (CollectionUtils.isNotEmpty(qrySupervisorIds)) {
				Iterator<DynamicObject> supervisorIterator = entryColl.iterator();
				while (supervisorIterator.hasNext()) {
					DynamicObject next = supervisorIterator.next();
					Long supervisorId = next.getLong("supervisor.id");
					if (!qrySupervisorIds.contains(supervisorId)) {
						supervisorIterator.remove();
					}
				}
			}

			for (DynamicObject entryObj : entryColl) {
				supervisorIds.add(entryObj.getString("supervisor.id"));
				String supervisorName = entryObj.getString("supervisor.name");
				supervisorNames.add(supervisorName);
			}
			String supervisorShowIds = "";
			String supervisorShowNames = "";
			// Both supervisor strings stay empty when no supervisor name was gathered.
			if (CollectionUtils.isNotEmpty(supervisorNames)) {
				supervisorShowIds = String.join(",", supervisorIds);
				supervisorShowNames = String.join(",", supervisorNames);
			}


			String orgName = taskProcessObj.getString("org.name");

			TaskTransferDto taskTransferDto = new TaskTransferDto();
			taskTransferDto.setTaskId(taskId);
			taskTransferDto.setOrgId(orgId);
			taskTransferDto.setOrgName(orgName);
			taskTransferDto.setTemplateId(templateId);
			taskTransferDto.setTemplateName(taskProcessObj.getString("template.name"));
			// The task state is derived from every status collected for this key. An empty set,
			// which arises when no state filter is chosen and no report process matched, is passed
			// to the helper unchanged.
			TaskProcessStateEnum taskProcessStateEnum = BgTaskProcessServiceHelper.getTaskStateEnum(taskStateMap.get(taskId + "!!" + orgId + "!!" + templateId));
			taskTransferDto.setTaskStateCode(taskProcessStateEnum.getCode());
			taskTransferDto.setTaskStateName(taskProcessStateEnum.getName());

			//设置执行人、监督人Id
			taskTransferDto.setExecutorIds(executorShowIds);
			taskTransferDto.setExecutorNames(executorShowNames);
			taskTransferDto.setSupervisorIds(supervisorShowIds);
			taskTransferDto.setSupervisorNames(supervisorShowNames);

			// Task details come from taskObj, except the modify date, which is read from the
			// process row.
			if (taskObj != null) {
				//添加任务信息
				taskTransferDto.setTaskName(taskObj.getString("name"));
				taskTransferDto.setTaskPackageName(taskObj.getString("tasklist.name"));
				taskTransferDto.setTaskPackageSeq(taskObj.getInt("tasklist.tpseq"));
				taskTransferDto.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(taskObj.getString("isclosed")));
				taskTransferDto.setTaskSeq(taskObj.getInt("taskseq"));
				taskTransferDto.setModifierName(taskObj.getString("modifier.name"));
				taskTransferDto.setModifyDate(taskProcessObj.getDate("modifydate"));
				taskTransferDto.setStartData(taskObj.getDate("begintime"));
				taskTransferDto.setEndDate(taskObj.getDate("deadline"));

			}
			taskTransferDtoList.add(taskTransferDto);
		}
		// Sorting by package sequence, then task sequence, sets the row order shown in the grid.
		taskTransferDtoList.sort(Comparator.comparingInt(TaskTransferDto::getTaskPackageSeq).thenComparingInt(TaskTransferDto::getTaskSeq));

		return taskTransferDtoList;
	}

	/**
	 * Returns a map from each task!!org!!template key to the set of report statuses collected for
	 * it. It covers only rows whose template appears in templateStatusMap, and taskOrgStateMap
	 * must already hold this search's statuses. When no state filter is chosen, a key with no
	 * status still gets an empty set and so is listed.
	 */
	private Map<String, Set<String>> getTaskStateMap(DynamicObject[] taskProcessArr, Map<Long, String> templateStatusMap) {
		Set<Long> taskTemplateIds = templateStatusMap.keySet();
		Map<String, Set<String>> taskStateMap = new HashMap<>(taskProcessArr.length);
		String taskState = this.getModel().getDataEntity().getString("task_state");
		boolean stateSearched = TaskProcessStateEnum.UNDO.getCode().equals(taskState) || TaskProcessStateEnum.DONE.getCode().equals(taskState);
		for (DynamicObject taskProcessObj : taskProcessArr) {
			Long templateId = taskProcessObj.getLong("template.id");
			if (!taskTemplateIds.contains(templateId)) {
				continue;
			}
			Long taskId = taskProcessObj.getLong("task.id");
			Long orgId = taskProcessObj.getLong("org.id");

			// Every process row with the same task, org and template adds its report status to one
			// set. The state is then derived from all collected statuses, not just one.
			// A row without a report process of its own is left out of a search by state, else it
			// shows as undo.
			String status = taskOrgStateMap.get(taskId + "!!" + orgId + "!!" + templateId);
			if (status == null && stateSearched) {
				continue;
			}
			Set<String> stateSet = taskStateMap.computeIfAbsent(taskId + "!!" + orgId + "!!" + templateId, k -> new HashSet<>(16));
			// Each task, org and template reads the status of its own report process.
			if (status != null) {
				stateSet.add(status);
			}
		}
		return taskStateMap;
	}


	/**
	 * Loads full task process objects for the found tasks, so their executors and supervisor
	 * entries are available to getTaskTransferList. The chosen executors, supervisors and
	 * templates each add an in filter only when at least one value is picked.
	 */
	private DynamicObject[] getTaskProcessCollection(Map<Object, DynamicObject> taskMap, Set<Long> qryExecutorIds) {
		QFilter taskProcessQFilter = new QFilter("task.id", "in", taskMap.keySet());
		if (CollectionUtils.isNotEmpty(qryExecutorIds)) {
			taskProcessQFilter.and("executors.fbasedataid_id", "in", qryExecutorIds);
		}
		DynamicObjectCollection supervisors = this.getModel().getDataEntity().getDynamicObjectCollection("supervisor");
		if (CollectionUtils.isNotEmpty(supervisors)) {
			Set<Long> supervisorIds = supervisors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskProcessQFilter.and(new QFilter("entryentity.supervisor.id", "in", supervisorIds));
		}
		DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection(TEMPLATE);
		if (CollectionUtils.isNotEmpty(templates)) {
			Set<Long> templateIds = templates.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskProcessQFilter.and(new QFilter("template.id", "in", templateIds));
		}
		return BusinessDataServiceHelper.load("eb_taskprocess", "task.id,state,org,template.id,template.name,executors,entryentity.supervisor,modifydate", taskProcessQFilter.toArray());
	}

	/**
	 * Loads tasks of the given packages whose closed state is not UNABLE, narrowed to the picked
	 * tasks when there are any. The result is keyed by task id, which getTaskTemplateIds and
	 * getTaskTransferList look up with process rows' task ids.
	 */
	private Map<Object, DynamicObject> getTaskMap(Set<Object> taskPackageIds) {
		QFilter taskQFilter = new QFilter("tasklist", "in", taskPackageIds);
		taskQFilter.and(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
		DynamicObjectCollection taskColl = this.getModel().getDataEntity().getDynamicObjectCollection(TASK);
		if (CollectionUtils.isNotEmpty(taskColl)) {
			Set<Long> taskIds = taskColl.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskQFilter.and(new QFilter("id", "in", taskIds));
		}
		return BusinessDataServiceHelper.loadFromCache("eb_task", "id,name,tasklist,modifier,modifydate,begintime,deadline,isclosed,taskseq", taskQFilter.toArray());
	}

	/**
	 * Loads the model's task packages that pass the panel filters, keyed by package id. Picked
	 * packages are used as they are. Without a pick, a user who is not a model manager is limited
	 * to the packages in their permission map, which is read from the page cache when present or
	 * else computed.
	 */
	private Map<Object, DynamicObject> getTaskPackageMap(Long modelId) {
		QFilter taskPackageQFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection bizModel = this.getModel().getDataEntity().getDynamicObjectCollection(BIZMODEL);
		if (CollectionUtils.isNotEmpty(bizModel)) {
			Set<Long> bizModelIds = bizModel.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskPackageQFilter.and(new QFilter(BIZMODEL, "in", bizModelIds));
		}
		DynamicObjectCollection taskPackage = this.getModel().getDataEntity().getDynamicObjectCollection(TASK_PACKAGE);
		if (CollectionUtils.isNotEmpty(taskPackage)) {
			Set<Long> taskPackageIds = taskPackage.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskPackageQFilter.and(new QFilter("id", "in", taskPackageIds));
		} else {
			boolean modelManager = MemberPermHelper.isModelManager(modelId);
			if (!modelManager) {
				Map<Long, Set<String>> taskPackageMap;
				String taskPackageCache = getView().getPageCache().get("taskPackageCache");
				if (StringUtils.isEmpty(taskPackageCache)) {
					taskPackageMap = TaskTransferHelper.getUserTaskPackageMap(modelId);
					LOG.info(String.format("userManageTaskOrg:%s", SerializationUtils.toJsonString(taskPackageMap)));
				} else {
					taskPackageMap = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(taskPackageCache);
				}

				Set<Long> taskPackageIds = new HashSet<>(16);
				if (CollectionUtils.isNotEmpty(taskPackageMap)) {
					taskPackageIds.addAll(taskPackageMap.keySet());
					// Caching here lets getTaskTransferList later check the allowed task, org and
					// template keys for each package without computing the map again.
					getView().getPageCache().put("taskPackageCache", SerializationUtils.serializeToBase64(taskPackageMap));
				}
				// When the permission map is empty, the id filter gets an empty set.
				taskPackageQFilter.and(new QFilter("id", "in", taskPackageIds));
			}
		}


		// Year, version and data type narrow the packages only when the user picked values for
		// them, as in the package picker.
		DynamicObjectCollection budgetPeriod = this.getModel().getDataEntity().getDynamicObjectCollection(BUDGET_PERIOD);
		if (CollectionUtils.isNotEmpty(budgetPeriod)) {
			Set<Long> budgetPeriodIds = budgetPeriod.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskPackageQFilter.and(new QFilter("year", "in", budgetPeriodIds));
		}
		DynamicObjectCollection version = this.getModel().getDataEntity().getDynamicObjectCollection(VERSION);
		if (CollectionUtils.isNotEmpty(version)) {
			Set<Long> versionIds = version.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskPackageQFilter.and(new QFilter("version", "in", versionIds));
		}
		DynamicObjectCollection dataType = this.getModel().getDataEntity().getDynamicObjectCollection(DATA_TYPE);
		if (CollectionUtils.isNotEmpty(dataType)) {
			Set<Long> dataTypeIds = dataType.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
			taskPackageQFilter.and(new QFilter("datatype", "in", dataTypeIds));
		}
		return BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id,year,version,datatype", taskPackageQFilter.toArray());
	}


}
