/*
 * Backs a sub-page that lists examine result report rows (entity eb_examine_result_report) and
 * lets the user act on them. On creation it rebuilds a QFilter list from the serialized custom
 * parameter "filter", loads rows through ExamineCheckDataServiceImpl and pushes a JSON payload to
 * the front end through ExamineCustomEvent. Front-end custom events come back through customEvent,
 * which dispatches to paging, annotation add/view/delete, row deletion, export, report linking and
 * child-annotation listing. Commands from the parent page arrive through dealMsg and are mostly
 * relayed to the front end as events. The page cache carries state from a request to its later
 * callback: selected ids, the last page, annotation ids, rows queued for deletion and dimension
 * maps.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.domain.ExaminePage;
import kd.epm.eb.business.examinev2.domain.ExamineRadio;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.forecast.PredictCustomEvent;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

public class ExamineCrossPlugin extends AbstractFormPlugin implements SubPage {

	/**
	 * Close-callback id of the annotation form. closedCallBack refreshes the annotation icons only
	 * when that form returns "success".
	 */
	private static final String CALLBACK_ADD_ANNOTATION = "add_annotation";

	/**
	 * Confirm-callback id routed in confirmCallBack to confirmDelAnnotation.
	 */
	private static final String CONFIRM_DEL_ANNOTATION = "confirmDelAnnotation";

	/**
	 * Confirm-callback id routed in confirmCallBack to the deletion of the ids cached under
	 * "delData".
	 */
	private static final String CONFIRM_DEL_DATA = "confirmDelData";
	
	/**
	 * Page-cache key for a JSON array of the row ids last acted on by viewChild, addAnnotation or
	 * delAnnotation. updateAnnotation re-queries exactly these rows.
	 */
	private static final String CROSS_IDS = "crossIds";
	
	/**
	 * Shared singleton. In this class it is read only by confirmDelAnnotation; delData calls
	 * getInstance() directly.
	 */
	private static final ExamineCheckReportServiceImpl examineCheckReportService = ExamineCheckReportServiceImpl
			.getInstance();

	private static final Log log = LogFactory.getLog(ExamineCrossPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// Custom params arrive as strings. Boolean.parseBoolean gives false for null or any text
		// other than "true" (case ignored), so a missing "pagination" selects the non-paginated
		// mode.
		Boolean pagination = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("pagination"));
		Boolean single = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("single"));
		// The filter is a JSON array of QFilter. pageRefresh re-reads the same string later, and
		// the paginated branch copies it into the page object.
		List<QFilter> filter = SerializationUtils.fromJsonStringToList(
				(String) this.getView().getFormShowParameter().getCustomParam("filter"), QFilter.class);
		String height = (String) this.getView().getFormShowParameter().getCustomParam("height");
		sendDataInitEvent(pagination, single, filter, height);
	}

	/**
	 * Builds the initial payload for the front end in one of two modes. In paginated mode it loads
	 * the first page of 100 grouped rows plus a total. Otherwise it loads all rows, caps them, and
	 * adds per-result counts and a close-button flag. Both modes pass the rows through
	 * sortAndGroup and list which rows start expanded.
	 */
	private void sendDataInitEvent(Boolean pagination, Boolean single, List<QFilter> filter, String height) {
		JSONObject data = new JSONObject();
		data.put("pagination", pagination);
		data.put("single", single);
		data.put("height", height);
		// The front end is told it sits inside the eb_examine_result page only when the parent's
		// entity id matches exactly.
		data.put("resultPage","eb_examine_result".equals(this.getView().getParentView().getEntityId()));
		
		List<ExamineCheckReportV2> examineCheckReportV2s;
		// The page object stores the raw filter JSON, so later page requests
		// (queryCrossDataByPage, getSelectIds) can rebuild the same filter without server state.
		if (pagination) {
			examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryGroupCrossDataByPage(filter, 1,
					100);
			ExaminePage page = new ExaminePage();
			page.setCurrentPage(1);
			page.setPageSize(100);
			page.setTotal(ExamineCheckDataServiceImpl.getInstance().queryTotal(filter));
			page.setFilters((String) this.getView().getFormShowParameter().getCustomParam("filter"));
			data.put("page", page);
		} else {
			// The cap comes from the model field maxsize and falls back to 1000 when that is null
			// or 0. Example: 1500 rows with maxsize 0 gives a cap of 1000, shows the warning, and
			// keeps the first 1000 rows in query order.
			examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance().queryCrossData(filter);
			Integer maxsize = (Integer) this.getModel().getValue("maxsize");
			if(maxsize==null||maxsize==0){
				maxsize = 1000;
			}
			if (examineCheckReportV2s.size() > maxsize) {
				this.getView().showErrorNotification(ResManager.loadResFormat("检查报告记录超过%1行，为性能考虑，仅显示前%1条，更多查询勾稽报告。","ExamineCrossPlugin_8","epm-eb-formplugin",maxsize));
				examineCheckReportV2s = examineCheckReportV2s.stream().limit(maxsize).collect(Collectors.toList());
			}
			// The counts are taken after truncation, so they describe only the displayed rows.
			// Radio1 is the total, radio2 counts result 50, radio3 counts result 45 or 60, and
			// radio4 counts result 40. A row with any other result is counted only in the total.
			ExamineRadio radio = new ExamineRadio();
			radio.setTitle(ResManager.loadResFormat("勾稽检查不通过，详情如下：", "ExamineCrossPlugin_0", "epm-eb-formplugin"));
			radio.setRadio1(ResManager.loadResFormat("全部：%1","ExamineCrossPlugin_11","epm-eb-formplugin",examineCheckReportV2s.size()));
			radio.setRadio2(ResManager.loadResFormat("不允许提交：%1","ExamineCrossPlugin_12","epm-eb-formplugin",examineCheckReportV2s.stream().filter(p -> 50 == p.getResult()).count()));
			radio.setRadio3(ResManager.loadResFormat("要求批注：%1","ExamineCrossPlugin_13","epm-eb-formplugin",examineCheckReportV2s.stream().filter(
					p -> 45 == p.getResult() || 60 == p.getResult())
					.count()));
			radio.setRadio4(ResManager.loadResFormat("仅提示：%1","ExamineCrossPlugin_14","epm-eb-formplugin",examineCheckReportV2s.stream().filter(p -> 40 == p.getResult())
					.count()));
			data.put("radio", radio);
			// The close button is shown only when the parent is one of these three entity ids. In
			// paginated mode the flag is never set.
			data.put("showClose", "bgm_rptpreparation".equals(this.getView().getParentView().getEntityId())
					|| "eb_executetask".equals(this.getView().getParentView().getEntityId()) || "bgm_workbench".equals(this.getView().getParentView().getEntityId()));
		}
		// expandedIds holds the ids of rows whose children list is non-null, so the front end
		// opens those groups on load.
		data.put("crossData", ExamineCheckDataServiceImpl.getInstance().sortAndGroup(examineCheckReportV2s));
		data.put("expandedIds", examineCheckReportV2s.stream().filter(e -> e.getChildren() != null)
				.map(ExamineCheckReportV2::getId).collect(Collectors.toList()));
		ExamineCustomEvent.getInstance().sendDataInitEvent(this.getView(), data);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		try {
			if ("queryCrossDataByPage".equals(eventName)) {
				queryCrossDataByPage(eventArgs);
			} else if ("remarkColor".equals(eventName)) {
				remarkColor(eventArgs);
			} else if ("showMemberInfo".equals(eventName)) {
				examineLinkReport(eventArgs);
			} else if ("addAnnotation".equals(eventName)) {
				addAnnotation(eventArgs);
			} else if ("viewAnnotation".equals(eventName)) {
				viewAnnotation(eventArgs);
			} else if ("delAnnotation".equals(eventName)) {
				delAnnotation(eventArgs);
			} else if ("delData".equals(eventName)) {
				delData(eventArgs);
			} else if ("close".equals(eventName)) {
				collapseSplRule();
			} else if ("exportData".equals(eventName)) {
				exportData(eventArgs, false);
			} else if ("exportDataByColumn".equals(eventName)) {
				exportData(eventArgs, true);
			} else if ("viewChild".equals(eventName)) {
				viewChild(eventArgs);
				
			}
		} catch (Exception ex) {
			this.getView().showErrorNotification(ex.getMessage());
			log.error(ex.getMessage(), ex);
			PredictCustomEvent.getInstance().sendCleanEvent(this.getView());
		}
	}
	
	/**
	 * Opens the annotation list filtered to annotations related to the first selected row. The
	 * filter matches the same model and examine, the row's detail period with all its members, the
	 * entity members under the row's dimension view when one is set, and the row's dimension range
	 * with the entity and budget-period keys removed. All selected ids are still cached for a
	 * later refresh, but only the first id shapes the filter.
	 */
	private void viewChild(String  eventArgs){
		List<Long> selectIds = this.getSelectIds(eventArgs);
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		this.getPageCache().put(CROSS_IDS, JSONObject.toJSONString(selectIds));
		DynamicObject doj = BusinessDataServiceHelper
				.loadSingle(selectIds.get(0), "eb_examine_result_report");
		// Reads fields from the loaded row, so a selected id with no matching record fails here
		// and the error is reported by customEvent.
		long model = doj.getLong("model.id");
		String dimview = doj.getString("dimview");
		long examineId = doj.getLong("examine.id");
		long businessModelId = doj.getLong("dataset.businessmodel.id");
		QFilter qFilter = new QFilter("model", QCP.equals, model).and("examine", QCP.equals, examineId);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		// Entity members are resolved through the business-model view only when the row carries a
		// dimview. Without one, no entity restriction is added.
		if(StringUtils.isNotEmpty(dimview)){
			List<Member> cacheMems = modelCacheHelper.getMemberByAnyView(
					SysDimensionEnum.Entity.getNumber(), businessModelId,
					doj.getString("detailentity.number"),
					RangeEnum.ALL.getIndex());
			qFilter.and("detailentity", QCP.in, cacheMems.stream().map(x -> x.getId()).collect(Collectors.toList()));
		}
		// Period members are looked up with view id 0L and RangeEnum.ALL, so the filter covers the
		// period itself and every member below it in that lookup.
		List<Member> cacheMems = modelCacheHelper.getMember(
				SysDimensionEnum.BudgetPeriod.getNumber(), 0L,
				doj.getString("detailperiod.number"),
				RangeEnum.ALL.getIndex());
		qFilter.and("detailperiod", QCP.in, cacheMems.stream().map(x -> x.getId()).collect(Collectors.toList()));
		String dimrange = doj.getString("dimrange");
		if(StringUtils.isNotEmpty(dimrange)) {
			// The remaining dimension map is re-serialized and compared to shortdimrange as an
			// exact string. The comparison therefore depends on JsonUtils producing the same text
			// the stored value was written with.
			Map<String, String> dimMap = JsonUtils.readValue(dimrange, new TypeReference<Map<String, String>>() {});
			dimMap.remove(SysDimensionEnum.Entity.getNumber());
			dimMap.remove(SysDimensionEnum.BudgetPeriod.getNumber());
			qFilter.and("shortdimrange", QCP.equals, JsonUtils.getJsonString(dimMap));
		}
		openAnnotationListPage(qFilter);
	}

	/**
	 * Resolves a clicked formula panel to its linked template, then finds the report process
	 * instances that match the panel's dimension members. One match opens that report in the
	 * parent view, zero matches shows an error, and any other result opens a selection form.
	 */
	private void examineLinkReport(String eventArgs) {
		JSONObject jsonObject = JSONObject.parseObject(eventArgs);
		ExamineCheckReportV2 v2 = JSONObject.parseObject(jsonObject.getString("row"), ExamineCheckReportV2.class);
		ExamineCache orCreate = ExamineServiceImpl.getInstance()
				.listExamineFromLocalCache(Long.parseLong(v2.getModelId()))
				.getExamineCache();
		ExamineDto examineDto = orCreate.getExamineByNumber(v2.getExamineNumber());
		ExprPanel panel = JSONObject.parseObject(jsonObject.getString("panel"), ExprPanel.class);
		// The member key is expected as "MGE" followed by a list index. Example: "MGE2" becomes
		// "2", which selects the third ExamineFormulaExtend. A non-numeric remainder or an index
		// past the list end throws, and customEvent reports it.
		String meg = panel.getMemberKey().replace("MGE", "");

		List<ExamineFormulaExtend> examineFormulaExtends = examineDto.getExamineFormulaExtends();
		Long templateId = null;
		if (examineFormulaExtends != null) {
			// 这里采用索引方式直接获取
			int i = Integer.parseInt(meg);
			ExamineFormulaExtend examineFormulaExtend = examineFormulaExtends.get(i);
			// templateId stays null when the formula has no linked template id. The lookup then
			// runs without a template restriction.
			if (StringUtils.isNotEmpty(examineFormulaExtend.getLinkTemplateId())) {
				templateId = Long.parseLong(examineFormulaExtend.getLinkTemplateId());
			}
		}
		// Reuses the context the parent page cached, if any. Otherwise the context is rebuilt from
		// the result report row below.
		ReportOrTaskPojo reportOrTaskPojo = CacheUtils
				.get(this.getView().getParentView().getPageCache(), ReportOrTaskPojo.class);

		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(v2.getId()), "eb_examine_result_report");
		long businessModelId = dynamicObject.getLong("dataset.businessmodel.id");
		if (null == reportOrTaskPojo) {
			reportOrTaskPojo = new ReportOrTaskPojo();
			reportOrTaskPojo.setModelIdLong(getModelId());
			reportOrTaskPojo.setBusinessModelIdLong(businessModelId);
			reportOrTaskPojo.setReportProcessIdLong(dynamicObject.getLong("reportprocess.id"));
			reportOrTaskPojo.setTitleString(dynamicObject.getString("template.name"));
			reportOrTaskPojo.setEnableMatchReportBoolean(true);
			// The parent's cached "schemeOrTaskId" is read as a report schema id for processtype
			// "2" and as a task list id for processtype "1". For any other processtype the type
			// and both ids stay unset.
			String schemeOrTaskId = this.getView().getParentView().getPageCache().get("schemeOrTaskId");
			if ("2".equals(dynamicObject.getString("processtype"))) {
				reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
				if (org.apache.commons.lang.StringUtils.isNotBlank(schemeOrTaskId)) {
					reportOrTaskPojo.setRptSchemaIdLong(Long.parseLong(schemeOrTaskId));
				}
			} else if ("1".equals(dynamicObject.getString("processtype"))) {
				reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
				if (org.apache.commons.lang.StringUtils.isNotBlank(schemeOrTaskId)) {
					reportOrTaskPojo.setTaskListIdLong(Long.parseLong(schemeOrTaskId));
				}
			}
			reportOrTaskPojo.setBudgetPeriodIdLong(dynamicObject.getLong("reportprocess.period.id"));
			reportOrTaskPojo.setVersionIdLong(dynamicObject.getLong("reportprocess.version.id"));
			reportOrTaskPojo.setDataTypeIdLong(dynamicObject.getLong("reportprocess.datatype.id"));
		}
		this.getPageCache().put("dimMap", JsonUtils.getJsonString(panel.getDimMemberInfo()));
		List<ReportProcessPojo> matchedReportProcessPojoList = RelationGraphService2
				.getExamineLinkReportProcessPojoList(reportOrTaskPojo, panel.getDimMemberInfo(), templateId);
		// 处理匹配到的报表实列

		if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 1) {// 匹配到了一张报表实列
			ReportOpenUtil.openReoprt(this.getView().getParentView(), matchedReportProcessPojoList.get(0),
					panel.getDimMemberInfo());// 匹配到一张报表实列
			this.getView().sendFormAction(this.getView().getParentView());
		} else if (matchedReportProcessPojoList != null && matchedReportProcessPojoList.size() == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("未匹配报表实例。", "BgExamineCheckCommand_10", "epm-eb-formplugin"));
		} else {
			// Cached so closedCallBack can open the chosen instance with the same dimension
			// members once the selection form closes.
			this.getPageCache().put("dimToMemMap", JsonUtils.getJsonString(panel.getDimMemberInfo()));
			showReportProcessF7(matchedReportProcessPojoList, businessModelId);
		}
	}

	/**
	 * Opens a modal selection form over the candidate instances. Its result comes back to
	 * closedCallBack under action id "selectReport" as a ReportProcessPojo.
	 */
	private void showReportProcessF7(List<ReportProcessPojo> matchedReportProcessPojoList, Long businessModelId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examime_query_report");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("businessModelId", businessModelId);
		showParameter.setCustomParam("reportProcess",
				JsonUtils.getJsonString(CollectionUtils.subList(matchedReportProcessPojoList, 100)));
		CloseCallBack callBack = new CloseCallBack(this, "selectReport");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (CALLBACK_ADD_ANNOTATION.equals(actionId)) {
			Object returnData = evt.getReturnData();
			if (returnData != null && "success".equals(returnData.toString())) {
				this.updateAnnotation();
			}
		} else if ("selectReport".equals(actionId)) {
			Object result = evt.getReturnData();
			if (null != result) {
				String dimToMemMapString = this.getPageCache().get("dimToMemMap");
				Map<String, String> dimToMemMap = null;
				if (StringUtils.isNotEmpty(dimToMemMapString)){
					dimToMemMap = JsonUtils.readValue(dimToMemMapString, new TypeReference<Map<String, String>>(){});
				}
				ReportOpenUtil.openReoprt(this.getView(), (ReportProcessPojo) result, dimToMemMap);
			}
		}
	}

	/**
	 * eventArgs is an ExaminePage JSON whose filters string rebuilds the query. The total is
	 * recomputed on every request, so the pager reflects deletions. The result goes out as an
	 * update event, not an init event.
	 */
	private void queryCrossDataByPage(String eventArgs) {
		ExaminePage page = JSONObject.parseObject(eventArgs, ExaminePage.class);
		List<QFilter> filter = SerializationUtils.fromJsonStringToList(page.getFilters(), QFilter.class);

		List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
				.queryGroupCrossDataByPage(filter, page.getCurrentPage(), page.getPageSize());
		page.setTotal(ExamineCheckDataServiceImpl.getInstance().queryTotal(filter));
		JSONObject data = new JSONObject();
		data.put("page", page);
		data.put("crossData", examineCheckReportV2s);
		ExamineCustomEvent.getInstance().sendUpdateEvent(this.getView(), data);
	}

	/**
	 * Forwards the examine number and report id to the parent page as a "remarkColor" command.
	 * This view itself changes nothing.
	 */
	private void remarkColor(String eventArgs) {
		JSONObject parse = JSONObject.parseObject(eventArgs);
		String examineNumber = parse.getString("examineNumber");
		String reportId = parse.getString("reportId");
		CommandParam commandParam = new CommandParam("eb_examine_cross", this.getView().getParentView().getEntityId(),
				"remarkColor", new Object[] { examineNumber, reportId });
		this.sendMsg(this.getView(), commandParam);
	}

	/**
	 * Asks the parent page to run "collapseSplRule", with no arguments.
	 */
	private void collapseSplRule() {
		CommandParam commandParam = new CommandParam("eb_examine_cross", this.getView().getParentView().getEntityId(),
				"collapseSplRule", new Object[] {});
		this.sendMsg(this.getView(), commandParam);
	}

	/**
	 * Reloads the list after a deletion. Paginated mode replays the page JSON last cached under
	 * "pageCache" by getSelectIds or viewAnnotation, so the user stays on the same page.
	 * Non-paginated mode reloads every grouped row, without the maxsize cap or the radio counts.
	 */
	private void pageRefresh() {
		Boolean pagination = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("pagination"));
		if (pagination) {
			String pageCache = this.getPageCache().get("pageCache");
			queryCrossDataByPage(pageCache);
		} else {
			List<QFilter> filter = SerializationUtils.fromJsonStringToList(
					(String) this.getView().getFormShowParameter().getCustomParam("filter"), QFilter.class);
			List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
					.queryGroupCrossData(filter);
			JSONObject data = new JSONObject();
			data.put("crossData", examineCheckReportV2s);
			ExamineCustomEvent.getInstance().sendUpdateEvent(this.getView(), data);
		}
	}

	/**
	 * Opens the annotation form in view mode on the annotation linked to the first listed row. The
	 * page JSON is cached here too, the same way getSelectIds caches it.
	 */
	private void viewAnnotation(String eventArgs) {
		JSONObject parse = JSONObject.parseObject(eventArgs);
		this.getPageCache().put("pageCache", parse.getString("page"));
		List<Long> selectIds = JSONObject.parseArray(parse.getString("ids"), Long.class);
		QFilter qFilter = new QFilter("id", QCP.in, selectIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
				"id,examine.id,examine.checkinfluence,reportprocess,status,annotation,processtype,applybill,dimrange",
				qFilter.toArray());
		openAnnotationPage(true, reports);
	}

	/**
	 * A row is eligible for a new annotation only when its status is NoPass, NoPassCanAnnotation
	 * or NoPassIgnore and its examine's checkinfluence equals the POSTIL value; other rows are
	 * dropped silently. The edit-lock check may then abort the request. If any eligible row
	 * already links an annotation, the whole batch is refused. Otherwise the add form opens with
	 * the eligible rows.
	 */
	private void addAnnotation(String eventArgs) {
		List<Long> selectIds = this.getSelectIds(eventArgs);
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		// Cached before any check, so a later "success" close refreshes exactly these rows.
		this.getPageCache().put(CROSS_IDS, JSONObject.toJSONString(selectIds));
		QFilter qFilter = new QFilter("id", QCP.in, selectIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
				"id,examine.id,examine.checkinfluence,reportprocess,status,annotation,processtype,applybill,dimrange,detailentity.id,detailperiod.id",
				qFilter.toArray());

		List<DynamicObject> canAnnotationReport = new ArrayList<>(10);

		for (DynamicObject dynamicObject : reports) {

			int status = dynamicObject.getInt("status");
			if (!(status == ExamineCheckResultEnum.NoPass.getIndex()
					|| status == ExamineCheckResultEnum.NoPassCanAnnotation.getIndex()
							|| status == ExamineCheckResultEnum.NoPassIgnore.getIndex())) {
				continue;
			}
			
			String checkinfluence = dynamicObject.getString("examine.checkinfluence");
			
			if (!ExamineBehaviorEnum.POSTIL.getValue().equals(checkinfluence)) {
				continue;
			}
			canAnnotationReport.add(dynamicObject);
		}
		if (canAnnotationReport.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadResFormat("选择的记录中不存在状态为“不通过”且校验影响为“%1”的记录，请检查。","ExamineCrossPlugin_9","epm-eb-formplugin",ExamineBehaviorEnum.POSTIL.getAlias()));
			return;
		}

		// An annotation id of 0 means the row has no annotation linked.
		Set<Long> annotations = canAnnotationReport.stream().filter(x -> x.getLong("annotation") != 0L)
				.map(x -> x.getLong("annotation")).collect(Collectors.toSet());

		// Edit locks are found through the report process of each eligible row, so a lock on any
		// process in the selection blocks the whole request.
		Set<Long> reportProcessIds = canAnnotationReport.stream().map(x -> x.getLong("reportprocess"))
				.collect(Collectors.toSet());
		// 如果处于同一批注流程的用户不是当前用户，不允许开启批注。
		DynamicObjectCollection mutualRecords = QueryServiceHelper.query("eb_exannotation_mutual",
				"annotation_user.id,annotation_user.name,createdate",
				new QFilter("annotation_process", QCP.in, reportProcessIds).toArray());
		
		// Throws rather than returns. The exception ends addAnnotation and surfaces through
		// customEvent's handler.
		checkMutualRecords(mutualRecords);

		if (CollectionUtils.isNotEmpty(annotations)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("批注信息记录已存在。", "ExamineCheckReportPlugin_16", "epm-eb-formplugin"));
		} else {
			openAnnotationPage(false, canAnnotationReport);
		}
	}

	/**
	 * 检查是否有其他用户正在编辑批注的记录，如果有在一小时内的，不允许开启自己的批注编辑界面；
	 * 如果超过一小时的，则可以开启存在批注的编辑界面
	 *
	 * @param mutualRecords
	 */
	private void checkMutualRecords(DynamicObjectCollection mutualRecords) {
		if (mutualRecords == null) {
			return;
		}
		for (DynamicObject mutualRecord : mutualRecords) {
			// 3600 * 1000 ms is one hour. Example: another user's record created 30 minutes ago is
			// 1,800,000 ms old, which is under 3,600,000, so the request is refused. At 90 minutes
			// it passes. The current user's own records never block.
			if ((getUserId().longValue() != mutualRecord.getLong("annotation_user.id")) &&
					((System.currentTimeMillis() - mutualRecord.getDate("createdate").getTime()) < (3600 * 1000))) {//以小时时间为例
				throw new KDBizException(
						ResManager.loadResFormat("用户“%1”正在编制当前报告的批注信息，请稍后再试。", "ExamineCheckReportPlugin_14", "epm-eb-formplugin",mutualRecord.getString("annotation_user.name")));
			}
		}
	}

	/**
	 * In view mode the form opens on the first row's annotation id. In add mode no pkId is set.
	 * The rows go along Base64-serialized as "examineReport", and the close callback triggers the
	 * icon refresh in closedCallBack.
	 */
	private void openAnnotationPage(boolean viewAnnotation, List<DynamicObject> reports) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setPageId("eb_examine_annotatio_v1_" + this.getView().getPageId() + "_");
		showParameter.setFormId("eb_examine_annotatio_v1");
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADD_ANNOTATION));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		if (viewAnnotation && CollectionUtils.isNotEmpty(reports) && reports.get(0) != null) {
			DynamicObject dynamicObject = reports.get(0);
			showParameter.setPkId(dynamicObject.getLong("annotation"));
		}
		showParameter.setStatus(viewAnnotation ? OperationStatus.VIEW : OperationStatus.ADDNEW);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("examineReport", SerializationUtils.serializeToBase64(reports));
		this.getView().showForm(showParameter);
	}

	/**
	 * Shows the annotation bill list with the given filter preset. The model id is passed under
	 * both "KEY_MODEL_ID" and "model".
	 */
	private void openAnnotationListPage(QFilter qFilter) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("eb_examine_annotatio_v1");
		showParameter.setFormId("eb_examineannotationlist");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		listFilterParameter.setFilter(qFilter);
		showParameter.setListFilterParameter(listFilterParameter);
		showParameter.setPageId("eb_examineannotationlist" + "_" + this.getView().getPageId() + "_");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(
				ResManager.loadKDString("查看关联批注", "ExamineCrossPlugin_10", "epm-eb-formplugin"));
		showParameter.setShowTitle(true);
		showParameter.setCustomParam("model", getModelId());
		this.getView().showForm(showParameter);
	}

	/**
	 * Deletion passes three gates before the confirm dialog appears: a non-empty selection, no row
	 * with status Annotation, and no related report process in state UNDERWAY or COMPLETED. The
	 * first blocking row stops the check with a tip. Only after every gate passes are the ids
	 * cached under "delData" for confirmCallBack.
	 */
	private void delData(String eventArgs) {
		List<Long> selectIds = this.getSelectIds(eventArgs);
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}

		// 判断勾稽报告是否批注通过、报表实例是否提交
		DynamicObjectCollection dynamicObjects = ExamineCheckReportServiceImpl.getInstance()
				.getProcessMapNew(getModelId(), selectIds);
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (ExamineCheckResultEnum.Annotation.getIndex() == dynamicObject.getInt("status")) {
				this.getView().showTipNotification(
						ResManager.loadResFormat("批注通过的勾稽报告[%1]不可删除。", "", "epm-eb-formplugin", dynamicObject.getString("examine.number")));
				return;
			}

		}
		final List<Long> reportprocess = dynamicObjects.stream().map(x -> x.getLong("reportprocess"))
				.collect(Collectors.toList());
		QFilter filter = new QFilter("id", QCP.in, reportprocess);
		DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
				"id, status", filter.toArray());
		for (DynamicObject doj : reportProcessDynamicList) {
			// A status string that matches no enum number maps to null. That is neither UNDERWAY
			// nor COMPLETED, so such a process does not block deletion.
			BgTaskStateEnum status = getBgTaskStateDesc(doj.getString("status"));
			if (BgTaskStateEnum.UNDERWAY != status && BgTaskStateEnum.COMPLETED != status) {
				continue;
			}

			// The matching row always exists, because every queried process id was collected from
			// these same rows.
			DynamicObject dynamicObject = dynamicObjects.stream()
					.filter(x -> doj.getLong("id") == x.getLong("reportprocess")).findFirst().get();
			this.getView().showTipNotification(
					ResManager.loadResFormat("勾稽报告[%1]所在的报表已提交，不能删除该勾稽报告。", "", "epm-eb-formplugin", dynamicObject.getString("examine.number")));

			return;
		}
		
		this.getPageCache().put("delData", JSONObject.toJSONString(selectIds));
		this.getView().showConfirm(ResManager.loadKDString("确定删除选择的数据？", "ExamineCrossPlugin_6", "epm-eb-formplugin"),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DEL_DATA, this));

	}

	/**
	 * Linear lookup by enum number. Returns null when no constant matches, including for a null
	 * status.
	 */
	private BgTaskStateEnum getBgTaskStateDesc(String status) {
		for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
			if (org.apache.commons.lang3.StringUtils.equals(value.getNumber(), status)) {
				return value;
			}
		}
		return null;
	}

	
	/**
	 * 导出选中的勾稽报告数据
	 *
	 * @param eventArgs
	 * @param exportDataByColumn
	 */
	private void exportData(String eventArgs, boolean exportDataByColumn) {
		// There is no empty-selection tip here. An empty query result throws a KDBizException,
		// which customEvent shows as an error.
		List<Long> selectIds = this.getSelectIds(eventArgs);
		QFilter filter = new QFilter("id", QCP.in, selectIds);
		List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
				.queryGroupCrossData(Collections.singletonList(filter));
		if (CollectionUtils.isEmpty(examineCheckReportV2s)) {
			throw new KDBizException(
					ResManager.loadKDString("请选择需要导出的数据。", "ExamineCrossPlugin_7", "epm-eb-formplugin"));
		}

		ExamineResultExportUtil.exportResultData(examineCheckReportV2s, getView(), exportDataByColumn);
	}

	/**
	 * Returns true as soon as any listed report process has status "3" or "5". An empty result
	 * returns false, and a null result throws.
	 */
	private boolean checkReportProcessStatus(Set<Long> reportProcessIds) {
		QFilter qFilter = new QFilter("id", QCP.in, reportProcessIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "status",
				qFilter.toArray());
		if (query == null) {
			throw new KDBizException(ResManager.loadKDString("当前报表实例不存在。", "ExamineCheckReportPlugin_11", "epm-eb-formplugin"));
		}
		for (DynamicObject object : query) {
			String status = object.getString("status");
			if ("3".equals(status) || "5".equals(status)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The checks run in order: no linked annotation, then a report process blocked per
	 * checkReportProcessStatus, then the mix of annotation modifiers. A row without an annotation
	 * contributes modifier 0. Modifiers {0, 7} therefore give the "not annotated" tip, {current
	 * user} alone gives the confirm, and {7, 8} or {7} for another user gives the "only the
	 * annotator" tip.
	 */
	private void delAnnotation(String eventArgs) {
		List<Long> selectIds = this.getSelectIds(eventArgs);
		if (CollectionUtils.isEmpty(selectIds)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		}
		this.getPageCache().put(CROSS_IDS, JSONObject.toJSONString(selectIds));
		QFilter qFilter = new QFilter("id", QCP.in, selectIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("eb_examine_result_report",
				"id,examine.id,reportprocess,status,annotation.id,annotation.modifier.id", qFilter.toArray());

		Set<Long> annotations = reports.stream().map(x -> x.getLong("annotation.id"))
				.filter(x -> x != null && x != 0L).collect(Collectors.toSet());
		// The annotation ids are cached for confirmDelAnnotation, which runs only after the user
		// confirms.
		this.getPageCache().put("annotationIds", SerializationUtils.toJsonString(annotations));
		Set<Long> reportProcessIds = reports.stream().map(x -> x.getLong("reportprocess"))
				.collect(Collectors.toSet());
		
		Set<Long> userIds= reports.stream().map(x -> x.getLong("annotation.modifier.id"))
				.collect(Collectors.toSet());
		
		if (CollectionUtils.isEmpty(annotations)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前勾稽报告无批注信息。", "ExamineCheckReportPlugin_1", "epm-eb-formplugin"));
		} else if (checkReportProcessStatus(reportProcessIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("报表已提交或已审核，不允许撤销批注。", "ExamineCheckReportPlugin_10", "epm-eb-formplugin"));
		} else if (userIds.size()>1&&userIds.contains(0L)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("勾稽报告未批注。", "ExamineCheckReportPlugin_20", "epm-eb-formplugin"));
		} else if (userIds.size()<=1&&userIds.contains(getUserId())) {
			this.getView()
					.showConfirm(ResManager.loadKDString("确定撤销批注？", "ExamineCheckReportPlugin_3", "epm-eb-formplugin"),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(CONFIRM_DEL_ANNOTATION, this));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("非批注人不允许撤销批注。", "ExamineCheckReportPlugin_2", "epm-eb-formplugin"));
		}
	}

	/**
	 * Runs the deletion and its follow-up updates inside the "delAnnotationInfo" transaction. A
	 * count of 0 reports failure without rollback. Any exception, including one from
	 * updateExamineCheckReport after the success notice was shown, marks rollback, logs, and shows
	 * failure instead of propagating.
	 */
	private void confirmDelAnnotation() {
		String annotationIds = this.getPageCache().get("annotationIds");
		if (StringUtils.isEmpty(annotationIds)) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
			return;
		}
		List<Long> ids = SerializationUtils.fromJsonStringToList(annotationIds, Long.class);
		try (TXHandle required = TX.required("delAnnotationInfo")) {
			try {
				int i = examineCheckReportService.delAnnotationInfoV1(ids);
				if (i > 0) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin"));
					// 删除批注之后，将勾稽报告上的批注关联字段值去除，并重新设置勾稽报告的相关状态
					updateExamineCheckReport(ids);
					// 局部更新批注图标状态
					this.updateAnnotation();
				} else {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8",
									"epm-eb-formplugin"));
				}

			} catch (Exception ex) {
				log.error("撤销失败：" + ex);
				required.markRollback();
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("撤销失败。", "ApplyBgApplybillListPlugin_8", "epm-eb-formplugin"));
			}
		}
	}

	/**
	 * 删除批注之后将勾稽报告上的批注关联字段值去除,并重新设置勾稽报告的相关状态
	 *
	 * @param annotationIds
	 */
	private void updateExamineCheckReport(List<Long> annotationIds) {

		// Finds the reports that still point at the deleted annotations. The query returns only
		// ids, so the full objects are loaded to clear the link, reset the status, and save the
		// batch in one call.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_examine_result_report", "id",
				new QFilter("annotation", QCP.in, annotationIds).toArray());
		// Reaching this branch means no report referenced the deleted annotations. Only a tip is
		// shown, and the transaction is not rolled back.
		if (query == null || query.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1", "epm-eb-formplugin"));
			return;
		} else {
			List<Long> ids = query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
			DynamicObject[] examineCheckReports = BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType("eb_examine_result_report"));

			for (DynamicObject dynamicObject : examineCheckReports) {
				dynamicObject.set("annotation", null);
				updateExamineReportStatus(dynamicObject);
			}
			SaveServiceHelper.save(examineCheckReports);

		}
	}

	/**
	 * Only reverts rows in status Annotation: POSTIL examines go back to NoPassCanAnnotation, and
	 * HINT examines go back to NoPassIgnore. Every other combination is left as is. The method
	 * only mutates the object; the caller saves it.
	 */
	private void updateExamineReportStatus(DynamicObject dynamicObject) {
		if (ExamineBehaviorEnum.POSTIL.getValue().equals(dynamicObject.getString("examine.checkinfluence"))
				&& dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
			dynamicObject.set("status", ExamineCheckResultEnum.NoPassCanAnnotation.getIndex());
		}
		if (ExamineBehaviorEnum.HINT.getValue().equals(dynamicObject.getString("examine.checkinfluence"))
				&& dynamicObject.getInt("status") == ExamineCheckResultEnum.Annotation.getIndex()) {
			dynamicObject.set("status", ExamineCheckResultEnum.NoPassIgnore.getIndex());
		}
	}

	/**
	 * 局部刷新批注图标状态
	 */
	private void updateAnnotation() {
		// Does nothing when no ids are cached. Otherwise it re-queries the cached rows ungrouped
		// and sends a row-level annotation update instead of reloading the list.
		String data = this.getPageCache().get(CROSS_IDS);
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(data)) {
			List<Long> selectIds = JSONObject.parseArray(data, Long.class);
			QFilter filter = new QFilter("id", QCP.in, selectIds);
			List<ExamineCheckReportV2> examineCheckReportV2s = ExamineCheckDataServiceImpl.getInstance()
					.queryCrossData(Collections.singletonList(filter));
			ExamineCustomEvent.getInstance().updateRowAnnotation(this.getView(), examineCheckReportV2s);
		}
	}

	/**
	 * As a side effect it caches the page JSON under "pageCache", which pageRefresh later replays.
	 * When "selectAll" is true, the explicit "ids" are ignored and every id matching the page's
	 * filters is returned.
	 */
	private List<Long> getSelectIds(String eventArgs) {
		JSONObject parse = JSONObject.parseObject(eventArgs);
		this.getPageCache().put("pageCache", parse.getString("page"));
		Boolean selectAll = parse.getBoolean("selectAll");
		if (selectAll != null && selectAll) {
			ExaminePage page = JSONObject.parseObject(parse.getString("page"), ExaminePage.class);
			List<QFilter> filter = SerializationUtils.fromJsonStringToList(page.getFilters(), QFilter.class);
			return ExamineCheckDataServiceImpl.getInstance().queryCrossDataIds(filter);
		} else {
			return JSONObject.parseArray(parse.getString("ids"), Long.class);
		}
	}

	@Override
	public Long getModelId() {
		// The model id comes only from this form's "model" custom parameter.
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() == MessageBoxResult.Yes) {
			if (CONFIRM_DEL_ANNOTATION.equals(evt.getCallBackId())) {
				confirmDelAnnotation();
			} else if (CONFIRM_DEL_DATA.equals(evt.getCallBackId())) {
				List<Long> selectIds = JSONObject.parseArray(this.getPageCache().get("delData"), Long.class);
				ExamineCheckDataServiceImpl.getInstance().deleteReport(selectIds);
				pageRefresh();
			}
		}
	}

	/**
	 * Most parent commands are relayed to the front end, which gathers its selection and calls
	 * back through customEvent. For exports, the log entry is written when the command is relayed.
	 * "loadOtherTemplate" re-initializes the list in non-paginated, single mode with the filter
	 * passed as the first parameter and height "0".
	 */
	public void dealMsg(CommandParam com) {
		String operation = com.getOperation();
		if ("setFilter".equals(operation)) {
			ExamineCustomEvent.getInstance().sendFiltersEvent(this.getView(), (String) com.getParam().get(0));
		} else if ("addAnnotation".equals(operation)) {
			ExamineCustomEvent.getInstance().addAnnotation(this.getView());
		} else if ("delAnnotation".equals(operation)) {
			ExamineCustomEvent.getInstance().delAnnotation(this.getView());
		} else if ("delData".equals(operation)) {
			ExamineCustomEvent.getInstance().delData(this.getView());
		} else if ("exportData".equals(operation)) {
			ExamineCustomEvent.getInstance().exportData(this.getView());
			writeLog("export", new MultiLangEnumBridge("导出" , "AnalyseReportTemplateListPlugin_18","epm-eb-formplugin"), new MultiLangEnumBridge("导出成功","AnalyseReportTemplateListPlugin_19","epm-eb-formplugin"));
		} else if ("exportDataByColumn".equals(operation)) {
			ExamineCustomEvent.getInstance().exportDataByColumn(this.getView());
			writeLog("export", new MultiLangEnumBridge("导出" , "AnalyseReportTemplateListPlugin_18","epm-eb-formplugin"), new MultiLangEnumBridge("导出成功","AnalyseReportTemplateListPlugin_19","epm-eb-formplugin"));
		} else if ("loadOtherTemplate".equals(operation)) {
			List<QFilter> filter = SerializationUtils.fromJsonStringToList((String) com.getParam().get(0),
					QFilter.class);
			sendDataInitEvent(false, true, filter, "0");
		}
	}

}
