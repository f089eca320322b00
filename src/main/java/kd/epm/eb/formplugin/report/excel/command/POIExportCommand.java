/*
 * Runs a report export as a background task: each request in a ReportExportTaskRequest is rendered
 * into a POI workbook through a fixed or dynamic report plugin bound to a headless form view, the
 * sheets are merged into one streaming workbook, and the result is uploaded to the temp file cache
 * with status and progress written to the export log. execute wraps doExecute with timeout
 * registration, cancellation checks and a finally step that records partial-failure messages and
 * clears job caches. Export-by-org requests take their own path: each organisation in range gets
 * its request list rebuilt from its report processes, its own workbook and temp file, and all
 * files are compressed into one zip. Instance fields carry state across these calls: the page
 * cache holding the export log id, the cached period, data type and version ids, the model cache
 * helper, the template info map, and the progress baseline and ratio.
 */
package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The scheduler-style entry point execute(RequestContext, Map) is empty; work starts from the
 * no-argument execute(), which only does something after the request-taking constructor has set
 * the request, view and page cache.
 */
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {

    private static final Log log = LogFactory.getLog(POIExportCommand.class);

	/**
	 * Headless view created by initFormView; report plugins are bound to it, and its page cache
	 * carries per-request context strings and the export log id that the download methods read
	 * back.
	 */
	private IFormView formView;

	private IPageCache pageCache;

	public static final String EXPORTFILE_ID = "exportfileid";

	/**
	 * Share of total progress given to one organisation in an export-by-org run, set to 1 divided
	 * by the number of organisations; for example, 4 organisations give 0.25 each.
	 */
	private double ratio = 1;

	/**
	 * Only written to the log at the start of doExecute.
	 */
	private String reqTraceId = "";

	private ReportExportTaskRequest reportExportTaskRequest = null;

	/**
	 * Filled only when the caller is RPA: template id mapped to the floating-area row map returned
	 * by ExportTemplateHelper.getFloatAreaRow; a template exported twice keeps the last map.
	 */
	private Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap;

	/**
	 * Filled only for the RPA caller, and only for templates whose examine-remark map is not
	 * empty.
	 */
	private Map<Long, Map<String, List<DBFModel>>> examineRemarkMap;

	/**
	 * Template id to a row with id, name and number, filled by getExportTemplateList; its keys are
	 * the template set for export-by-org, and its rows supply sheet names and the labels in
	 * errorInfoMap.
	 */
	private final Map<Long, DynamicObject> templateInfoMap = new HashMap<>(16);

	/**
	 * Overwritten in the constructor from the request and passed to
	 * ExportExceptionHelper.setTimeout together with the export log id.
	 */
	public int exportTimeout = 1800;

	/**
	 * Upper bound on the number of requests one writeToWorkbookV2 call accepts; the default is
	 * replaced by the request's value in the constructor.
	 */
	private int maxExportSheet = 255;

	/**
	 * Upper bound on organisations after range and entity-tree filtering in getExportEntityList.
	 */
	private int maxExportEntity = 255;

	/**
	 * Passed to each report plugin and shown in the oversize message built by getErrorMsg.
	 */
	private int maxExportSize = 500000;

	/**
	 * Chooses the SXSSF row window for the merged workbook: 100 rows in memory when true, 100000
	 * when false; also passed to every mergeWorkBook call.
	 */
	private boolean needFlush = true;

	/**
	 * Labels of reports whose plugin threw KDEpmExportMaxException; the linked set keeps
	 * first-seen order and drops a repeated label.
	 */
	private final Set<String> moreThanMaxExportSizeTemplateInfos = new LinkedHashSet<>(16);

	/**
	 * Counts requests merged with progress enabled; afterExecute treats zero as total failure and
	 * any other value as partial success.
	 */
	private final AtomicInteger successCounter = new AtomicInteger(0);

	/**
	 * Error message mapped to the "name【number】" labels of templates whose page-dimension members
	 * could not be resolved; exportByOrg replaces it with a new map at the start of each run.
	 */
	private Map<String, Set<String>> errorInfoMap = new LinkedHashMap<>(16);

	/**
	 * Localised label prefixes for the organisation and template parts of an oversize report
	 * description built in doExportRequest.
	 */
	private static String getOrgTip() {
		return new MultiLangEnumBridge("组织：", "ControlRuleGroupAddPlugin_7", "epm-eb-formplugin").loadKDString();
	}

	private static String getTemplateTip() {
		return new MultiLangEnumBridge("模板：", "AdjustBillStateEnum_7", "epm-eb-common").loadKDString();
	}

	/**
	 * Builds a view for form bgm_exportbyorg with a random page id and its own PageCache, then
	 * calls the controller's loadData by name through commons-beanutils MethodUtils; any failure
	 * there is logged and rethrown as KDBizException carrying the cause's message.
	 */
	public final IFormView initFormView() {
		String formId = "bgm_exportbyorg";
		String pageId = UUID.randomUUID() + "";
		FormShowParameter params = new FormShowParameter();
		params.setPageId(pageId);
		params.setAppId("bgm");
		params.setFormId(formId);
		params.setCacheExpireTime(System.currentTimeMillis() - 60 * 60 * 1000);
		FormConfig cfg = new FormConfig();
		cfg.setEntityTypeId(formId);
		params.setFormConfig(cfg);
		IFormView fv = new FormView();
		// The PageCache is registered under the same random page id before initialize, so
		// getPageCache on this view returns it.
		fv.addService(
				IPageCache.class,
				new PageCache(pageId));
		fv.initialize(params);
		IFormController srv = fv.getService(IFormController.class);
		try {
			MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
			return fv;
		} catch (Exception e) {
			log.error("POIExportCommand:MethodUtils.invokeMethod error:");
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * A null request or one without export data requests leaves every field unset and execute then
	 * returns at once. Otherwise the limits from the request replace the field defaults, and the
	 * export log id is stored under EXPORTFILE_ID so getExportfileId can find it for every status
	 * and progress update.
	 */
	public POIExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
		if (reportExportTaskRequest == null) {
			return;
		}
		if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
			return;
		}
		IFormView view = initFormView();
		this.formView = view;
		this.pageCache = view.getPageCache();
		this.reportExportTaskRequest = reportExportTaskRequest;
		this.maxExportSize = this.reportExportTaskRequest.getMaxExportSize();
		this.exportTimeout = this.reportExportTaskRequest.getExportTimeout();
		this.maxExportSheet = this.reportExportTaskRequest.getMaxExportSheet();
		this.maxExportEntity = this.reportExportTaskRequest.getMaxExportEntity();
		pageCache.put(EXPORTFILE_ID, reportExportTaskRequest.getExportLogId() + "");
	}

	/**
	 * Leaves request, view and page cache null; execute returns immediately on such an instance,
	 * and the setters must supply view and page cache for direct use.
	 */
	public POIExportCommand() {

	}

	/**
	 * Order of steps: register the timeout, check for cancellation, mark the log EXPORT_ING, set
	 * this log's queue order to 0 and recompute the queue, run doExecute, then check cancellation
	 * again. Cancellation ends as EXPORT_CANCEL_END and timeout as EXPORT_FAIL with a message; any
	 * other exception propagates. afterExecute runs in every case, including after these early
	 * returns.
	 */
	public final void execute() {
		log.info("export start:traceId:" + RequestContext.get().getTraceId());
		if (this.reportExportTaskRequest == null) {
			return;
		}
		String errorMessage = "";
		String exportFileId = this.reportExportTaskRequest.getExportLogId() + "";
		try {
			log.info("--export setTimeout");
			ExportExceptionHelper.getInstance().setTimeout(exportFileId, exportTimeout);
			log.info("--export judgeExportCancel");
			ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
			log.info("--export updateExportFileStatus");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_ING.getIndex());
			log.info("--export updateExportLogOrder");
			ExportLogService.getInstance().updateExportLogOrder(this.reportExportTaskRequest.getExportLogId(), 0);
			log.info("--export updateExportLogOrderInQueue");
			ExportLogService.getInstance().updateExportLogOrderInQueue();
			log.info("--export doExecute");
			doExecute();
			log.info("--export doExecute end");
			// A cancellation raised after the last internal check still switches the log to
			// EXPORT_CANCEL_END here, even when a download step already set EXPORT_END.
			ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
		} catch (KDEpmExportCancelException exportCancelException) {
			log.info("--export exportCancelException");
			log.error(exportCancelException);
			ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex(), null);
			return;
		} catch (KDEpmExportTimeoutException timeoutException) {
			log.info("--export timeoutException");
			log.error(timeoutException);
			errorMessage = ResManager.loadKDString("导出超时，未能全部导出，请减少报表数量后重试。", "POIExportCommand_007", "epm-eb-formplugin", new Object[0]);
			ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), errorMessage);
			return;
		} finally {
			this.afterExecute();
		}
	}

	/**
	 * Removes templates of type "1" from the given set, which mutates the caller's set, then
	 * requires an eb_exportinfo row for each remaining template. No rows at all gives the
	 * POIFixReportProcess_03 message; otherwise the numbers of templates without a row are looked
	 * up, listed with ";" when there are 1 to 10, and replaced by the generic
	 * POIFixReportProcess_03 message when there are more than 10.
	 */
	private void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
		if (CollectionUtils.isEmpty(templateIdSet)) {
			return;
		}
		QFilter qFilter1 = new QFilter("id", QCP.in,templateIdSet);
		qFilter1.and("templatetype", QCP.equals,"1");
		DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity", "id",qFilter1.toArray());
		Set<Long> dynamicTemplateIds = new HashSet<>(16);
		for (DynamicObject dynamicObject : dynamicTemplateQuery) {
			dynamicTemplateIds.add(dynamicObject.getLong("id"));
		}
		templateIdSet.removeIf(dynamicTemplateIds::contains);
		if (CollectionUtils.isNotEmpty(templateIdSet)) {
			QFilter qFilter = new QFilter("template",QCP.in,templateIdSet);
			Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache("eb_exportinfo", "template", qFilter.toArray());
			if (hasPreViewTemplateInfoMap.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
			Map<Long, DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
			Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);
			// Missing ids are collected only when the row count differs from the id count; when
			// they match the missing set stays empty and neither number-based exception below is
			// thrown.
			if (hasPreViewTemplateInfoMap.size() != templateIdSet.size()) {
				for (Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()) {
					DynamicObject value = entry.getValue();
					// Rows are keyed by their template.id so each requested id can be looked up
					// directly.
					hasPreViewTemplateMap.put(value.getLong("template.id"), value);
				}
				for (Long templateId : templateIdSet) {
					DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
					if (dynamicObject == null) {
						hasNotPreViewTemplateIds.add(templateId);
					}
				}
			}
			Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{new QFilter("id",QCP.in, hasNotPreViewTemplateIds)});
			for (DynamicObject dynamicObject : query) {
				hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
			}
			log.info("exportCommand:hasNotPreViewTemplateNumbers"+ SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));
			if (hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0) {
				throw new KDBizException(ResManager.loadResFormat("请前往预算体系-预算模板列表，对模板“%1”进行预览、发布或模板升级后再导出。", "POIFixReportProcess_02", "epm-eb-formplugin", new Object[]{String.join(";", hasNotPreViewTemplateNumbers)}));
			}
			if (hasNotPreViewTemplateNumbers.size() > 10) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。", "POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
		}

	}

	/**
	 * Reads the export log id string that the constructor stored; it depends on formView being
	 * set.
	 */
	private String getExportfileId() {
		return this.formView.getPageCache().get(EXPORTFILE_ID);
	}

	/**
	 * Makes sheet names unique and at most 31 characters, the Excel limit. Blank names are skipped
	 * and their template is not returned. A repeated name gets the running index appended,
	 * truncated to fit: the second "Budget" at index 1 becomes "Budget1", and a repeated
	 * 31-character name at index 12 becomes its first 29 characters plus "12". The index counts
	 * only non-blank requests seen so far. Returns the template ids of the named requests.
	 */
	private Set<Long> checkSheetName(ReportExportTaskRequest taskRequest) {
		List<String> sheetNames = new ArrayList<>(16);
		int index=0;
		Set<Long> templateIdSet=new HashSet<>(16);
		for (ReportExportDataRequest exportDataRequest : taskRequest.getExportDataRequests()) {
			String sheetName = exportDataRequest.getSheetName();
			if(StringUtils.isBlank(sheetName)){
				continue;
			}
			String newSheetName;
			if (sheetNames.contains(sheetName)) {
				// For a duplicate, the number of characters kept is 31 minus the digit count of
				// the index, so name plus index never exceeds 31.
				newSheetName = sheetName.length() > (31 - (index + "").length()) ? (sheetName.substring(0, 31 - (index + "").length()) + index):(sheetName +index);
			} else if (sheetName.length() > 31) {
				newSheetName=sheetName.substring(0, 31);
			}else{
				newSheetName=exportDataRequest.getSheetName();
			}
			// A truncated name can still collide with an earlier one, e.g. two 40-character names
			// sharing their first 31 characters, so the index is applied once more here.
			if (sheetNames.contains(newSheetName)) {
				newSheetName=newSheetName.length() > (31 - (index + "").length()) ? (newSheetName.substring(0, 31 - (index + "").length()) + index):(newSheetName +index);
			}
			exportDataRequest.setSheetName(newSheetName);
			sheetNames.add(newSheetName);
			templateIdSet.add(exportDataRequest.getTemplateId());
			index++;
		}
		return templateIdSet;
	}

	/**
	 * Writes the current request's organisation, template, process type number and the two process
	 * ids into the shared page cache; each request overwrites the previous values, and the
	 * download methods later read current_rpt_type from here.
	 */
	private void cacheContextParam(ReportExportDataRequest request) {
		getPageCache().put("current_org", request.getEntityId() + "");
		getPageCache().put("current_rpt", request.getTemplateId() + "");
		getPageCache().put("current_rpt_type", request.getProcessType().getNumber());
		getPageCache().put("current_processid", request.getReportProcessId() + "");
		getPageCache().put("current_report_id", request.getProcessId() + "");
	}

	/**
	 * Resolves the organisation in the request's entity view and throws when it is absent. A
	 * template whose type equals the EBFIX number gets POIFixReportProcess, anything else
	 * POIDynamicReportProcess. The plugin is bound to the shared view and initialised, then given
	 * process ids, template model, default members, organisation, page-cache context and filters;
	 * afterCreateNewData is called only after all of these are set, and hidden-filter handling
	 * follows it.
	 */
	private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, POISpreadContainer spreadContainer, boolean isRefreshData) {
		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
		if (orgMember == null) {
			throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "", "epm-eb-formplugin", new Object[]{request.getEntityViewId(), request.getEntityId()}));
		}
		// The template type is compared as a string against the EBFIX enum number.
		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		if (spreadContainer != null) {
			spreadContainer.setCurrentSheet(request.getSheetName());
		}

		Long exportLogId = this.reportExportTaskRequest.getExportLogId();
		AbstractReportPlugin abstractReportPlugin = isFixReport ? new POIFixReportProcess(exportLogId, spreadContainer, isRefreshData, request,maxExportSize) : new POIDynamicReportProcess(exportLogId,spreadContainer, request.getSheetName(), isRefreshData,maxExportSize);

		abstractReportPlugin.setView(this.formView);
		abstractReportPlugin.initialize();

		abstractReportPlugin.setProcessId(request.getProcessId());
		abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
		abstractReportPlugin.setProcessType(request.getProcessType().getNumber());

		abstractReportPlugin.setTemplateModel(templateModel);

		// The model is replaced by the one returned with default page-dimension members applied;
		// the plugin received the model before this replacement, and the dimension view below is
		// read from the returned one.
		templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);

		Map<String, Long> dimensionView = templateModel.getDimensionView();
		// Puts the request's entity view into the template's dimension view map, mutating it, so
		// the default Entity member id resolves in the view the organisation was found in.
		dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());
		abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(), modelCacheHelper, dimensionView));

		abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
		abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
		abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

		((POISpreadContainer) abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());

		// The serialised template base info and the period id are placed in the page cache under
		// bgtemplate_info and CURRENT_PERIOD for code sharing the view.
		this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		this.getPageCache().put("CURRENT_PERIOD", request.getPeriodId() + "");

		// Filters apply to data exports and to template exports that include data; a
		// request-supplied filter list wins over the computed default.
		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA
				|| (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())
		) {
			if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
				abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
			} else {
				Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(null, modelCacheHelper, orgMember.getNumber(), templateModel, this.getPageCache(), request.getProcessId(), request.getEntityViewId());
				if (MapUtils.isNotEmpty(filterMember)) {
					List<Map<String, List<MemberCondition>>> list = new ArrayList<>(16);
					list.add(filterMember);
					abstractReportPlugin.setFilterMemberMap(list);
					// The computed default filter is stored back on the request, so
					// handleFilterHidden below, the second initReportPlugin call in
					// doExportRequest and its isIncludeFilter check all see the same list.
					request.setFilterMemberList(list);
				}
			}
		}

		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			abstractReportPlugin.setSysCurVarMemberMap(request.getSysCurVarMember());
		}

		// Runs after every input above has been set on the plugin.
		abstractReportPlugin.afterCreateNewData(null);

		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA
				|| (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())
		) {
			abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
		}
		return abstractReportPlugin;

	}

	/**
	 * Lazily keeps the helper for the first non-empty model id; an empty id returns whatever is
	 * held (null before any lookup), and a later call with a different id still returns the first
	 * helper.
	 */
	private IModelCacheHelper getModelCacheHelper(Long modelId) {
		if (IDUtils.isEmptyLong(modelId)) {
			return modelCacheHelper;
		} else if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCacheHelper;
	}

	/**
	 * Throws the POIExportCommand_001 message when there is nothing to export. The first request's
	 * export type picks the path for the whole task: export-by-org goes to exportByOrg; otherwise
	 * sheet names are normalised, previews checked, the workbooks built, and one workbook is
	 * downloaded as a file while several are zipped. An empty workbook list, for example after a
	 * cancellation inside writeToWorkbookV2, returns without a download.
	 */
	public void doExecute() {
		log.info("exportCommand:traceId:" + RequestContext.get().getTraceId()+" reqTraceId:"+reqTraceId);
		if (this.reportExportTaskRequest == null || CollectionUtils.isEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
			if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		ReportExportDataRequest request = this.reportExportTaskRequest.getExportDataRequests().get(0);
		final ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		// 按组织导出的分支
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
			exportByOrg(request, this.reportExportTaskRequest);
		} else {
			Set<Long> templateIdSet = this.checkSheetName(this.reportExportTaskRequest);
			this.checkExportTemplateIsPreview(templateIdSet);
			String fileName = request.getFileName();
			List<Workbook> workbookList = writeToWorkbookV1(POIExportCallerEnum.REPORT);
			if (CollectionUtils.isEmpty(workbookList)) {
				return;
			}
            if (CollectionUtils.isEmpty(workbookList)) {
                if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
                    ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), reportExportTaskRequest);
                }
                throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
            }
			if (workbookList.size() == 1) {
				downloadWorkBook(workbookList.get(0), fileName);
			} else {
				zipDownloadWorkBook(workbookList, fileName);
			}
			// Cancellation raised during the download is reported to execute through this check.
			workbookList.clear();
			ExportExceptionHelper.getInstance().judgeExportCancel(this.reportExportTaskRequest.getExportLogId());
		}
	}

	/**
	 * Fetches the organisation's report processes for the request's period, data type, version and
	 * scheme, limited to the template set and sorted for export. For each process, after a
	 * cancellation check, page-dimension member numbers are resolved; a KDBizException there is
	 * logged, recorded in errorInfoMap under its message with the template label, and that process
	 * is skipped. Every other process becomes a new request whose sheet name is the template name,
	 * or the template id when the template is not in templateInfoMap.
	 */
	private List<ReportExportDataRequest> initReportExportDataRequestByOrg(Member exportOrg,
																		   ReportExportDataRequest request,
																		   ReportExportTaskRequest taskRequest,
																		   Map<String, Long> defaultDimensionNumberIdMap,
																		   Set<Long> exportByOrgTemplateIdSet) {
		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper
				.getCurrentEntityAllReportProcess(modelId,
						request.getPeriodId(),
						request.getDataTypeId(),
						request.getVersionId(),
						getModelCacheHelper(modelId),
						entityViewId,
						request.getSchemeId(),
						exportOrg.getId(),
						exportByOrgTemplateIdSet);
		if (CollectionUtils.isEmpty(currentEntityAllReportProcess)) {
			return Collections.emptyList();
		}
		ReportSchemeTemplateSortService.getInstance().sortTemplateForExport(currentEntityAllReportProcess, exportByOrgTemplateIdSet, request.getReportProcessId());
		List<ReportExportDataRequest> orgExportRequests = new ArrayList<>(16);

		// Shared across all calls to getDimMemberNumberMap in this loop.
		Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);
		for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
			ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());

			Long templateId = entityAllReportProcess.getTemplateId();
			Map<String, String> dimMemberNumberMap;
			try {
				dimMemberNumberMap = ReportExportHelper.getInstance()
						.getDimMemberNumberMap(formView,
								allPageDimMemberMap,
								defaultDimensionNumberIdMap,
								modelId,
								request.getPeriodId(),
								request.getProcessType(),
								request.getReportProcessId(),
								entityAllReportProcess.getId(),
								templateId,
								exportOrg.getId(),
								exportOrg.getNumber(),
								entityViewId, null);
			} catch (KDBizException e) {
			    log.error(e);
			    DynamicObject dynamicObject = templateInfoMap.get(templateId);
			    if(dynamicObject!=null) {
			        String number = dynamicObject.getString("number");
			        String name = dynamicObject.getString("name");
			        Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
			        strings.add(name + "【" + number + "】");
                }else {
			        log.error("dynamicObject is null.templateId="+templateId);
                }
			    continue;
			}

			ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest();
			reportExportDataRequest.setModelId(modelId);
			reportExportDataRequest.setProcessType(request.getProcessType());
			reportExportDataRequest.setProcessId(entityAllReportProcess.getId());
			reportExportDataRequest.setReportProcessId(request.getReportProcessId());
			reportExportDataRequest.setDefaultDimMemberMap(dimMemberNumberMap);
			reportExportDataRequest.setExportTypeEnum(request.getExportTypeEnum());
			reportExportDataRequest.setExportData(request.isExportData());
			reportExportDataRequest.setEntityViewId(request.getEntityViewId());
			reportExportDataRequest.setEntityId(exportOrg.getId());
			reportExportDataRequest.setTemplateId(templateId);
			reportExportDataRequest.setSheetName(
					templateInfoMap.get(templateId) == null ? (templateId + "") : templateInfoMap.get(templateId).getString("name"));
			orgExportRequests.add(reportExportDataRequest);
		}
		if (CollectionUtils.isEmpty(orgExportRequests)) {
			return orgExportRequests;
		}
		// The task's request list is replaced in place so checkSheetName and the preview check
		// below work only on this organisation's requests.
		taskRequest.getExportDataRequests().clear();
		taskRequest.getExportDataRequests().addAll(orgExportRequests);
		Set<Long> templateIdSet = this.checkSheetName(taskRequest);
		checkExportTemplateIsPreview(templateIdSet);
		return orgExportRequests;
	}

	/**
	 * Resolves the organisations in range, loads template info, seeds default dimension ids with
	 * data type, version and period, then exports each organisation in turn and collects its file
	 * URLs. Cancellation or timeout inside the loop ends the loop but keeps the files already
	 * produced; they are still zipped and downloaded, and the cancel check after that rethrows a
	 * cancellation to execute. When no file was produced the job cache entry is removed and the
	 * POIExportCommand_001 message is thrown.
	 */
	private void exportByOrg(ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			return;
		}
		List<Member> exportEntityList = getExportEntityList(request, taskRequest);

		getExportTemplateList(request, taskRequest);

		// Live key set of templateInfoMap, i.e. only templates actually found in
		// eb_templateentity, not every requested id.
		Set<Long> exportByOrgTemplateIdSet = templateInfoMap.keySet();

		Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
		defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriodId());

		// An empty organisation list gives Infinity here, but then no organisation runs and the
		// method ends in the POIExportCommand_001 exception.
		ratio = 1D / exportEntityList.size();
		List<String> fileUrls = new ArrayList<>(exportEntityList.size());
		try {
			errorInfoMap = new LinkedHashMap<>(16);
			for (Member member : exportEntityList) {
				List<String> urlList = doOrgExport(member, request, taskRequest, exportByOrgTemplateIdSet, defaultDimensionNumberIdMap, true);
				if (CollectionUtils.isEmpty(urlList)) {
					continue;
				}
				fileUrls.addAll(urlList);
				// The last percentage reached for this organisation becomes the baseline for the
				// next one. With 4 organisations, finishing the first leaves a baseline of 0.25;
				// the next organisation's first of 3 requests then reports 0.25 + (1/3)·0.25 ≈
				// 0.333, shown as "33%". Organisations that yield no URLs do not move the
				// baseline.
				preExportProgress = currentExportProgress;
				currentExportProgress = 0;
				try {
					Thread.sleep(0);
				} catch (InterruptedException ignored) {
				}
			}
		} catch (KDEpmExportCancelException | KDEpmExportTimeoutException exportCancelException) {
			log.error(exportCancelException);
		}
		if (CollectionUtils.isNotEmpty(fileUrls)) {
			this.downloadWorkBook(fileUrls, request.getFileName());
			ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
		} else {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Checks cancellation, builds this organisation's requests and returns an empty list when
	 * there are none. Otherwise the task's request list is replaced, workbooks are written with
	 * optional progress, and each one is uploaded as "number_name" of the organisation; blank URLs
	 * are dropped. Each workbook is disposed and closed by uploadTempFileCache, so none can be
	 * reused afterwards.
	 */
	public List<String> doOrgExport(Member exportOrg,
									ReportExportDataRequest request,
									ReportExportTaskRequest taskRequest,
									Set<Long> exportByOrgTemplateIdSet,
									Map<String, Long> defaultDimensionNumberIdMap,
									boolean needProgress) {
		ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());

		List<ReportExportDataRequest> orgExportRequests = initReportExportDataRequestByOrg(exportOrg, request, taskRequest, defaultDimensionNumberIdMap, exportByOrgTemplateIdSet);
		if (CollectionUtils.isEmpty(orgExportRequests)) {
			return Collections.emptyList();
		}
		taskRequest.getExportDataRequests().clear();
		taskRequest.getExportDataRequests().addAll(orgExportRequests);
		Stopwatch stopwatch = Stopwatch.createStarted();
		List<Workbook> workbooks = writeToWorkbookV2(taskRequest, POIExportCallerEnum.REPORT, needProgress);
		log.info("---exportByOrg export entity:{} workbooks size:{} cost:{}s", exportOrg.getNumber(), workbooks.size(), stopwatch.elapsed(TimeUnit.SECONDS));
		if (CollectionUtils.isEmpty(workbooks)) {
			return Collections.emptyList();
		}
		stopwatch.reset();
		List<String> fileUrls = new ArrayList<>(workbooks.size());
		for (Workbook workbook : workbooks) {
			String url = uploadTempFileCache(workbook, exportOrg.getNumber() + "_" + exportOrg.getName());
			if (StringUtils.isNotBlank(url)) {
				fileUrls.add(url);
			}
		}
		log.info("---exportByOrg uploadTempFileCache entity:{} cost:{}s", exportOrg.getNumber(), stopwatch.elapsed(TimeUnit.SECONDS));
		return fileUrls;
	}

	/**
	 * An empty template set removes the job cache entry and throws the POIExportCommand_001
	 * message. Otherwise rows with id, name and number are added to templateInfoMap, which is
	 * never cleared, and that same map is returned.
	 */
	public Map<Long, DynamicObject> getExportTemplateList(ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
		Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
		if (CollectionUtils.isEmpty(exportByOrgTemplateIdSet)) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{new QFilter("id", QCP.in, exportByOrgTemplateIdSet)});
		for (DynamicObject dynamicObject : query) {
			templateInfoMap.put(dynamicObject.getLong("id"), dynamicObject);
		}
		return templateInfoMap;
	}

	/**
	 * Finds the selected organisation (throwing POIExportCommand_004 when absent), expands it by
	 * the requested range index, and keeps only members whose id is in the scheme and data set's
	 * entity tree. An empty range or empty tree removes the job cache entry and throws; more
	 * members than maxExportEntity throws POIExportCommand_010 with the limit.
	 */
	public List<Member> getExportEntityList(ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		Long entityId = request.getEntityId();
		RangeEnum exportByOrgRange = request.getExportByOrgRange();
		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		Member exportOrg = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
		if (exportOrg == null) {
			throw new KDBizException(ResManager.loadKDString("导出的组织不存在。", "POIExportCommand_004", "epm-eb-formplugin", new Object[0]));
		}
		log.info("exportByOrg entity:{} range:{}-{}", exportOrg.getNumber(), exportByOrgRange.getNumber(), exportByOrgRange.getIndex());
		List<Member> exportOrgRange = this.getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());
		if (CollectionUtils.isEmpty(exportOrgRange)) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, request.getSchemeId(), request.getDataSetId(), entityViewId);
		if (CollectionUtils.isEmpty(entityTreeIdSet)) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		List<Member> exportEntityList = exportOrgRange.stream().filter(t -> entityTreeIdSet.contains(t.getId())).collect(Collectors.toList());
		int totalEntitySize = exportEntityList.size();
		if (totalEntitySize > maxExportEntity) {
			throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出组织数。", "POIExportCommand_010",
					"epm-eb-formplugin", new Object[]{maxExportEntity}));
		}
		return exportEntityList;
	}

	/**
	 * Set lazily by getModelCacheHelper and reused for every request of this instance.
	 */
	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * Filled once from the first request's report process and then stamped on every later request
	 * of this instance, including those of later organisations in an export-by-org run.
	 */
	private Long periodId = 0L;
	private Long dataTypeId = 0L;
	private Long versionId = 0L;

	/**
	 * Uses the instance's own task request with progress updates enabled.
	 */
	public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
		return writeToWorkbookV2(this.reportExportTaskRequest, caller, true);
	}

	/**
	 * Renders each request and merges the sheets into one base SXSSF workbook, so the returned
	 * list holds at most that one workbook. More requests than maxExportSheet throw
	 * POIExportCommand_009. A request whose doExportRequest returns null is skipped and not
	 * counted in progress. On cancellation or timeout the catch returns the list, and the finally
	 * block still adds the partial base workbook to that same list object, so the caller receives
	 * what was built so far.
	 */
	public List<Workbook> writeToWorkbookV2(ReportExportTaskRequest taskRequest, POIExportCallerEnum caller, boolean needProgress) {
		List<Workbook> workbookList = new ArrayList<>(16);
		if (taskRequest == null || CollectionUtils.isEmpty(taskRequest.getExportDataRequests())) {
			return workbookList;
		}
		SpreadUtils.SetLicenseKey(true);

		ReportExportDataRequest reportExportDataRequest = taskRequest.getExportDataRequests().get(0);
		Long modelId = reportExportDataRequest.getModelId();
		String fileName = reportExportDataRequest.getFileName();
		ReportExportTypeEnum exportTypeEnum = reportExportDataRequest.getExportTypeEnum();

		log.info("exportCommand:modelId:" + modelId);

		ExportTemplateHelper exportTemplateHelper = null;

		// 正在进行导出的顺序
		int requestIndex = 0;
		Workbook baseWorkBook = null;
		String workbookType = "";
		int totalSize = taskRequest.getExportDataRequests().size();
		if (totalSize > this.maxExportSheet) {
			throw new KDBizException(ResManager.loadResFormat("导出数量超过了最大数量%1限制，请减少导出报表数。", "POIExportCommand_009",
					"epm-eb-formplugin", new Object[]{maxExportSheet}));
		}
		try {
			for (ReportExportDataRequest request : taskRequest.getExportDataRequests()) {
				// Period, data type and version are queried from the request's report process only
				// while one of them is still empty; a process without a row leaves all three
				// unchanged.
				if (IDUtils.isEmptyLong(periodId) || (IDUtils.isEmptyLong(dataTypeId) | IDUtils.isEmptyLong(versionId))) {
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
							"period, datatype, version",
							new QFilter[]{new QFilter("id", QCP.equals, request.getProcessId())});
					if (dynamicObject != null) {
						periodId = dynamicObject.getLong("period");
						dataTypeId = dynamicObject.getLong("datatype");
						versionId = dynamicObject.getLong("version");
					}
				}
				request.setPeriodId(periodId);
				request.setDataTypeId(dataTypeId);
				request.setVersionId(versionId);
				ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());
				// Each request gets a fresh container; the single ExportTemplateHelper is created
				// once and pointed at the new container on later requests.
				POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName,false);
				if(exportTemplateHelper==null) {
					exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
				}else{
					exportTemplateHelper.setPoiSpreadContainer(spreadContainer);
				}
				DoExportRequestReturn requestReturn = doExportRequest(request, taskRequest, this.getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);
				if (requestReturn == null) {
					continue;
				}
				Workbook workbook = requestReturn.getWorkbook();
				workbookType = requestReturn.getRequestType();
				// 总单元格数
				int totalCellSize = requestReturn.getTotalCellSize();
				// 基础的workbook，其他的合并到该workbook中
				boolean needMerge = true;
				// Base choice for the first rendered request: above 100000 cells with more than
				// one request, an empty SXSSF workbook is created and the first sheet is merged
				// into it like the rest; otherwise the first XSSF workbook itself is wrapped and
				// not merged. For example, 3 requests with a first sheet of 120000 cells take the
				// empty base; a single request of 200000 cells is wrapped directly.
				if (baseWorkBook == null) {
					if (totalCellSize > 100000 && totalSize != 1) {
						// 大于10W单元格的配置
						baseWorkBook = new SXSSFWorkbook(null, needFlush ? 100 : 100000, true, true);
					} else {
						// The POI arguments after the row window turn on temp-file compression and
						// the shared strings table.
						baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, needFlush ? 100 : 100000, true, true);
						needMerge = false;
					}
				}
				if (needMerge) {
					int colOffset = 0;
					int rowOffset = 0;
					// && binds before ||, so the row offset of 2 applies to data exports with page
					// dimensions and to every export-by-org request, matching the two
					// page-dimension rows includePageDim writes.
					if (ReportExportTypeEnum.EXPORT_DATA == request.getExportTypeEnum() && request.getIncludePageDim() || ReportExportTypeEnum.EXPORT_BY_ORG == request.getExportTypeEnum()) {
						rowOffset = 2;
					} else if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
						// For template exports the model is rebuilt to obtain the helper's row
						// offset, and sheets shift one column.
						ITemplateModel templateModel = ExportHelper.buildTemplateModel(request.getTemplateId(), this.getPageCache(), request.getEntityViewId(), true);
						rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel);
						colOffset = 1;
					}
					POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, workbook, workbookType, taskRequest.getExportLogId(), colOffset, rowOffset);
				}

				if (needProgress) {
					successCounter.incrementAndGet();
					++requestIndex;
					// Progress for request n of t is written as a percentage string computed by
					// getRatio.
					this.updateExportFileProgress(getExportfileId(), getRatio(requestIndex, totalSize));
				}
				// References to the rendered workbook are dropped once it has been merged or
				// wrapped.
				spreadContainer.setWorkbook(null);
				requestReturn.setWorkbook(null);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
				}
			}
		} catch (KDEpmExportCancelException | KDEpmExportTimeoutException exportCancelException) {
			log.info("---export writeToWorkbookV1 exportCancelException");
			log.error(exportCancelException);
			return workbookList;
		} finally {
			// For multi-request template exports the helper's other-sheet workbook is merged into
			// the base last, without an export log id and with no offset.
			if (totalSize > 1 && exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE && baseWorkBook != null && exportTemplateHelper != null) {
				POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, exportTemplateHelper.getOtherSheetWorkBook(), workbookType, null, 0, 0);
			}
			if (baseWorkBook != null) {
				workbookList.add(baseWorkBook);
			}
		}
		return workbookList;
	}

	/**
	 * Result of rendering one request: the workbook, "dynamic" or "fix" as the type passed to the
	 * merge helper, and the cell count used to choose the base workbook.
	 */
	static class DoExportRequestReturn {
		private Workbook workbook;
		private String requestType;
		private int totalCellSize;

		public Workbook getWorkbook() {
			return workbook;
		}

		public void setWorkbook(Workbook workbook) {
			this.workbook = workbook;
		}

		public String getRequestType() {
			return requestType;
		}

		public void setRequestType(String requestType) {
			this.requestType = requestType;
		}

		public int getTotalCellSize() {
			return totalCellSize;
		}

		public void setTotalCellSize(int totalCellSize) {
			this.totalCellSize = totalCellSize;
		}
	}

	/**
	 * Caches request context, builds the template model, checks cancellation, applies the data
	 * unit override and decides whether data is refreshed: always for data and by-org exports, per
	 * isExportData for template exports. The container's per-sheet style and enum maps are reset
	 * before the plugin renders. A KDEpmExportMaxException records a "template number name,
	 * organisation number name" label and returns null; a missing workbook or sheet also returns
	 * null. Afterwards the plugin's references are cleared and table data is released after the
	 * cell count is read.
	 */
	private DoExportRequestReturn doExportRequest(ReportExportDataRequest request,
												  ReportExportTaskRequest taskRequest,
												  IModelCacheHelper modelCacheHelper,
												  ExportTemplateHelper exportTemplateHelper,
												  POISpreadContainer spreadContainer,
												  POIExportCallerEnum caller) {
		log.info("---begin export doExportRequest");
		DoExportRequestReturn result = new DoExportRequestReturn();
		IEbSpreadManager noRefreshDataSpreadManager = null;
		cacheContextParam(request);
		final long modelId = request.getModelId();
		final ITemplateModel templateModel = ExportHelper.buildTemplateModel(request.getTemplateId(), this.getPageCache(), request.getEntityViewId(), true);
		templateModel.setModelId(modelId);

		ExportExceptionHelper.getInstance().judgeExportCancel(taskRequest.getExportLogId());

		if (request.getDataUnit() != null) {
			templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
		}

		final ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		final boolean isRefreshData = exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG ? true : request.isExportData();

		spreadContainer.setTemplateType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		spreadContainer.setHasRebuild(false);
		spreadContainer.setNewCellStyleMap(new HashMap<>(16));
		spreadContainer.setEnumRowMap(new HashMap<>(16));
		spreadContainer.setEnumColMap(new HashMap<>(16));
		spreadContainer.setEnumF7RowMap(new HashMap<>(16));
		spreadContainer.setEnumF7ColMap(new HashMap<>(16));
		spreadContainer.setCurrentCellEnumItems(new ArrayList<>(16));

		AbstractReportPlugin abstractReportPlugin;

		try {
			log.info("export initReportPlugin begin.");
			// Clearing the move count before the plugin is built keeps a value left by an earlier
			// request from being read below.
			this.getPageCache().remove("TEMPLATE_MOVE_ROW_COUNT");
			abstractReportPlugin = this.initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
		} catch (KDEpmExportMaxException e) {
			log.error(e);
			log.error("report {} more than max export size.", request.getReportProcessId());
			Member member = modelCacheHelper.getMember(
					SysDimensionEnum.Entity.getNumber(),
					request.getEntityViewId(),
					request.getEntityId());
			String reportInfo = getTemplateTip() + templateModel.getTemplateBaseInfo().getNumber()
					+ " " + templateModel.getTemplateBaseInfo().getName();
			if (member != null) {
				reportInfo += "，" + getOrgTip() + member.getNumber() + " " + member.getName() + " ";
			}
			this.moreThanMaxExportSizeTemplateInfos.add(reportInfo);
			return null;
		}
		final Workbook workbook = spreadContainer.getWorkbook();
		if (workbook == null || spreadContainer.getSheet() == null) {
			return null;
		}
		final Sheet sheet = workbook.getSheet(request.getSheetName());
		// Template-export branch. Filters count as included when there are two or more filter
		// maps, or one map with more than one entry that contains the key "templateFilter".
		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_DATA && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			boolean isIncludeFilter = false;
			if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
				List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
				if (filterMemberList.size() >= 2) {
					isIncludeFilter = true;
				} else if (filterMemberList.size() == 1) {
					Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
					if (stringListMap.size() > 1 && stringListMap.containsKey(
							"templateFilter")) {
						isIncludeFilter = true;
					}
				}
			}
			String moveCountStr = this.getPageCache().get("TEMPLATE_MOVE_ROW_COUNT");
			// A blank or missing move count means no row shift.
			final int rowMoveCount = StringUtils.isBlank(moveCountStr) ? 0 : Integer.parseInt(moveCountStr);
			AbstractReportPlugin noRefreshDataAbstractReportPlugin = null;
			// With data included, a second plugin is built on an empty container without refresh
			// to supply the plain template layout; both managers are then shifted. Without data
			// the one manager plays both roles and is shifted once.
			if (request.isExportData()) {
				noRefreshDataAbstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, new POISpreadContainer(), false);
				if (abstractReportPlugin instanceof POIDynamicReportProcess && isIncludeFilter) {
					setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
				}
				noRefreshDataSpreadManager = noRefreshDataAbstractReportPlugin.getSpreadManager();
				resetManagerAreaRange(abstractReportPlugin.getSpreadManager(), rowMoveCount);
			} else {
				noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
			}
			resetManagerAreaRange(noRefreshDataSpreadManager, rowMoveCount);
			// A single-request template export hands its rendered workbook to the helper as the
			// other-sheet workbook.
			if (taskRequest.getExportDataRequests().size() == 1) {
				exportTemplateHelper.setOtherSheetWorkBook(workbook);
			}
			exportTemplateHelper.handleExportTemplateWorkbook(sheet,
					templateModel,
					noRefreshDataSpreadManager,
					abstractReportPlugin,
					noRefreshDataAbstractReportPlugin,
					modelCacheHelper,
					request,
					rowMoveCount,
					isIncludeFilter);
		} else {
			// 根据参数决定，是否隐藏空行，空列
			if (abstractReportPlugin instanceof POIDynamicReportProcess) {
				// Empty-row and empty-column hiding applies only to dynamic reports; it runs
				// before the general display setting, so number or name-and-number display is
				// built twice for such reports.
				setIsShowEmptyRowAndCol(abstractReportPlugin, spreadContainer, request);
			}
			setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
			Boolean includePageDim = request.getIncludePageDim();
			Boolean divideCell = request.getDivideCell();
			if (divideCell) {
				divideCell(workbook, request.getSheetName(), request.isRemoveRange());
			}
			// Export-by-org always writes the page-dimension header rows, whatever includePageDim
			// says.
			if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
				includePageDim(workbook, request.getSheetName(), templateModel,
						templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper,
						abstractReportPlugin, exportTemplateHelper);
			}
		}
		if (caller == POIExportCallerEnum.RPA) {
			buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
			Map<String, List<DBFModel>> remarkMap = ExportHelper.getExamineRemark(abstractReportPlugin);
			if (MapUtils.isNotEmpty(remarkMap)) {
				getExamineRemarkMap().put(request.getTemplateId(), remarkMap);
			}
		}
		// Display-value rounding is applied when the model's export-format option is on, except
		// for template exports.
		if (CommonUtils.exportFormatValue(modelId) && exportTypeEnum != ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formatCellValue(sheet);
		}
		// Renames the first sheet to the request's normalised name before it is merged.
		workbook.setSheetName(0, request.getSheetName());
		final Sheet sheetAt = workbook.getSheetAt(0);
		// In POI, protectSheet with null removes sheet protection.
		if (sheetAt.getProtect()) {
			sheetAt.protectSheet((String) null);
		}
		result.setWorkbook(workbook);

		int totalCellSize = 0;
		log.info("---begin export doExportRequest gc");
		final String workbookType;
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			workbookType = "dynamic";
			POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
			poiDynamicReportProcess.setWorkbook(null);
			((POISpreadContainer) poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
			poiDynamicReportProcess.setSpreadContainer(null);
			IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
			IEBook ebook = spreadManager.getEbook();
			// Cell count is real rows times real columns per sheet, e.g. 500 × 40 = 20000; each
			// table is cleared only after it is counted.
			for (final ISheet next : ebook) {
				totalCellSize += (next.getRealMaxRows() * next.getRealMaxCols());
				next.getTable().clear();
			}
			if (noRefreshDataSpreadManager != null) {
				IEBook ebook1 = noRefreshDataSpreadManager.getEbook();
				for (final ISheet next : ebook1) {
					next.getTable().clear();
				}
			}
		} else {
			workbookType = "fix";
			POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
			poiFixReportProcess.setWorkbook(null);
			((POISpreadContainer) poiFixReportProcess.getspreadContainer()).setWorkbook(null);
			poiFixReportProcess.setSpreadContainer(null);
			FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
			for (final MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
				final ISheet dataSheet = multiAreaManager.getData().getDataSheet();
				totalCellSize += (dataSheet.getRealMaxRows() * dataSheet.getRealMaxCols());
				dataSheet.getTable().clear();
				dataSheet.clear();
			}
			if (noRefreshDataSpreadManager != null) {
				FixSpreadManager fixSpreadManager1 = (FixSpreadManager) noRefreshDataSpreadManager;
				for (final MultiAreaManager multiAreaManager : fixSpreadManager1.getMultiAreaManager()) {
					multiAreaManager.getData().getDataSheet().getTable().clear();
					multiAreaManager.getData().getDataSheet().clear();
				}
			}
		}
		result.setRequestType(workbookType);
		result.setTotalCellSize(totalCellSize);
		return result;
	}

	/**
	 * Shifts every area range of the manager in place: Y bounds up by rowMoveCount and X bounds by
	 * one. For a move count of 3, Y 10–20 becomes 7–17 and X 2–5 becomes 1–4. Calling it twice on
	 * one manager shifts twice; a null area list leaves it unchanged.
	 */
	private void resetManagerAreaRange(IEbSpreadManager spreadManager, int rowMoveCount) {
		if (spreadManager.getMultiAreaManager() != null) {
			spreadManager.getMultiAreaManager().forEach(multiAreaManager -> {
				RangeModel areaRange = multiAreaManager.getAreaRange();
				areaRange.setY_start(areaRange.getY_start() - rowMoveCount);
				areaRange.setY_end(areaRange.getY_end() - rowMoveCount);
				areaRange.setX_start(areaRange.getX_start() - 1);
				areaRange.setX_end(areaRange.getX_end() - 1);
			});
		}
	}

	/**
	 * Replaces each numeric cell that has a fractional part and a style with the value as
	 * displayed: the raw value is formatted with the cell's data format, symbols stripped and
	 * parsed back. "#,##0.00" turns 1234.567 into "1,234.57" and then 1234.57; a "%" result is
	 * divided by 100, so 0.12344 with "0.00%" becomes 0.1234. Whole numbers are left alone, and a
	 * parse failure stores the formatted text instead.
	 */
	private void formatCellValue(Sheet sheet) {
		DataFormatter dataFormatter = new DataFormatter();
		for (Row r : sheet) {
			for (Cell c : r) {
				CellType cellType = c.getCellType();
				if (cellType == CellType.NUMERIC) {
					double cellValue = c.getNumericCellValue();
					if (cellValue % 1 != 0) {
						CellStyle cellStyle = c.getCellStyle();
						if (cellStyle != null) {
							String formattedValue = dataFormatter.formatRawCellContents(cellValue, cellStyle.getDataFormat(), cellStyle.getDataFormatString());
							try {
								double v = parseNumericString(formattedValue);
								if (formattedValue.contains("%")) {
									v = v / 100.0;
								}
								c.setCellValue(v);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								c.setCellValue(formattedValue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the characters %, comma, $, €, £, ° and the letter m, then parses; any other
	 * character, such as a space or parenthesis, makes parseDouble throw, which the caller
	 * handles.
	 */
	private double parseNumericString(String str) {
		String cleanedValue = str.replaceAll("[%,$€£°m]", "");
		return Double.parseDouble(cleanedValue);
	}

	/**
	 * Stores the floating-area rows of the plugin's area managers under the template id, replacing
	 * any earlier entry for that template.
	 */
	private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
		ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
		Map<Integer, Pair<String, String>> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
		this.getFloatRowRangeMap().put(templateId, floatAreaRow);
	}

	/**
	 * Gives the plugin the container's workbook, then applies the first display flag that is set,
	 * in this fixed order: number, name and number, name, simple name, simple name and number,
	 * long number, long name, long name and number, number and name, number and simple name, long
	 * number and name. When no flag is set the dimension display is not rebuilt.
	 */
	private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		boolean showDimName = request.isShowDimName();
		boolean showDimNumber = request.isShowDimNumber();
		boolean showDimNameNumber = request.isShowDimNameNumber();
		boolean showDimSimNameNumber = request.isShowDimSimNameNumber();
		boolean showDimLongNumber = request.isShowDimLongNumber();
		boolean showDimLongName = request.isShowDimLongName();
		boolean showDimLongNameNumber = request.isShowDimLongNameNumber();
		boolean showSimName = request.isShowSimName();
		boolean showDimNumberName = request.isShowDimNumberName();
		boolean showDimNumberSimName = request.isShowDimNumberSimName();
		boolean showDimLongNumberName = request.isShowDimLongNumberName();

		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			((POIDynamicReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		} else {
			((POIFixReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		}

		if (showDimNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
		} else if (showDimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
		} else if (showDimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
		} else if (showSimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
		} else if (showDimSimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
		} else if (showDimLongNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
		} else if (showDimLongName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
		} else if (showDimLongNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
		} else if (showDimNumberName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex(), null);
		} else if (showDimNumberSimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex(), null);
		} else if (showDimLongNumberName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex(), null);
		}
	}

	/**
	 * Only for dynamic reports: hides empty rows and columns according to the request, then
	 * rebuilds with number or name-and-number display when one of those flags is set.
	 */
	private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
			poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
			poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
			poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
			if (request.isShowDimNumber()) {
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
			} else if (request.isShowDimNameNumber()) {
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
			}
		}
	}

	/**
	 * Copies the top-left value of each merged region into every existing cell of that region;
	 * regions whose top-left row, cell or value is missing or blank are skipped. Every region
	 * index is collected, so removeRange removes all merged regions, including skipped ones. The
	 * sheet is cast to XSSFSheet for POIHelper.setCellValue, so the workbook must be XSSF.
	 */
	private void divideCell(Workbook workbook, String sheetName, boolean removeRange) {
		final Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		final List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();
		// 合并单元格统计
		final Set<Integer> removeIndex = new HashSet<>(16);
		for (int i = 0; i < mergedRegions.size(); i++) {
			removeIndex.add(i);
		}
		for (final CellRangeAddress mergedRegion : mergedRegions) {
			final int firstRow = mergedRegion.getFirstRow();
			final int lastRow = mergedRegion.getLastRow();
			final int firstColumn = mergedRegion.getFirstColumn();
			final int lastColumn = mergedRegion.getLastColumn();
			final Row row = sheetAt.getRow(firstRow);
			if (row == null) {
				continue;
			}
			final Cell cell = row.getCell(firstColumn);
			if (cell == null) {
				continue;
			}
			final Object cellValue = POIHelper.getCellValue(cell);
			if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
				continue;
			}
			for (int i = firstRow; i <= lastRow; i++) {
				for (int j = firstColumn; j <= lastColumn; j++) {
					final Row row1 = sheetAt.getRow(i);
					if (row1 == null) {
						continue;
					}
					final Cell cell1 = row1.getCell(j);
					if (cell1 == null) {
						continue;
					}
					POIHelper.setCellValue((XSSFSheet) sheetAt, i, j, cellValue);
				}
			}
		}
		if (removeRange) {
			sheetAt.removeMergedRegions(removeIndex);
		}
	}

	/**
	 * Writes page dimensions above the report: row 0 holds dimension names and row 1 the name of
	 * each dimension's first member, one column per page entry. Dynamic reports are first moved
	 * down two rows; fixed reports have their first two rows written over. Entity members are
	 * looked up in the organisation view instead of the template's view, and a missing dimension
	 * or member leaves an empty cell. Each page entry needs at least one member.
	 */
	private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry, long orgViewId, IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin, ExportTemplateHelper exportTemplateHelper) {
		Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();

		Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);

		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			int lastRowNum = sheet.getLastRowNum();
			exportTemplateHelper.moveDownRow(sheet, 0, lastRowNum, 2);
		}
		Row dimRow = sheet.getRow(0);
		if (dimRow == null) {
			dimRow = sheet.createRow(0);
		}
		Row memberRow = sheet.getRow(1);
		if (memberRow == null) {
			memberRow = sheet.createRow(1);
		}
		// Row height in POI is in 1/20 point, so 300 gives 15 points.
		dimRow.setHeight((short) 300);
		memberRow.setHeight((short) 300);
		for (int i = 0; i < pagemembentry.size(); i++) {
			IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
			IDimension dimension = pageDimensionEntry.getDimension();
			List<IDimensionMember> members = pageDimensionEntry.getMembers();
			IDimensionMember dimensionMember = members.get(0);
			Cell cell = dimRow.createCell(i);
			Dimension cachedDimension = modelCacheHelper.getDimension(dimension.getNumber());
			cell.setCellValue(cachedDimension == null ? "" : cachedDimension.getName());
			cell.setCellStyle(cellStyle);

			Cell memberCell = memberRow.createCell(i);
			memberCell.setCellStyle(cellStyle);
			Member member = modelCacheHelper.getMember(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
			if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
				member = modelCacheHelper.getMember(dimension.getNumber(), orgViewId, dimensionMember.getNumber());
			}
			memberCell.setCellValue(member == null ? "" : member.getName());
		}
	}


	/**
	 * Writes the workbook to the temp file cache with the value 43200, registers a temp-file check
	 * against eb_executetask for task processes or bgm_rptpreparation otherwise (only when
	 * current_rpt_type is set), pushes a download action to the client and marks the log
	 * EXPORT_END. A failure marks EXPORT_FAIL and rethrows as KDException. The workbook is always
	 * disposed and closed, so it cannot be used afterwards.
	 */
	public void downloadWorkBook(Workbook workbook, String fileName) {
		if (workbook == null) {
			return;
		}
		try {
			final String url = ImportAndExportUtil.writeFile(workbook, fileName,43200);
			String processType = formView.getPageCache().get("current_rpt_type");
			if(StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),43200);
			}
			formView.getService(IClientViewProxy.class).addAction("download", url);
			final String exportFileId = this.getExportfileId();
			this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
		} catch (final Exception ex) {
			log.error(ex.getMessage(), ex);
			final String exportFileId = this.getExportfileId();
			this.updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			throw new KDException(ex.getMessage());
		} finally {
			try {
				if(workbook instanceof SXSSFWorkbook) {
					SXSSFWorkbook sxssfWorkbook= (SXSSFWorkbook)workbook;
					deleteSXSSTempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (final IOException ex) {
				log.error(ex);
			}
		}
	}

    /**
     * Compresses the uploaded temp files into one "fileName.zip" through the temp file cache,
     * registers it and pushes the download like the single-workbook version, but with 10000 for
     * the check; a failure marks EXPORT_FAIL and is not rethrown.
     */
    private void downloadWorkBook(List<String> fileUrls, String fileName) {
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(fileName + ".zip", fileUrls.toArray(new String[0]), 43200);
			log.info("---downloadWorkBook getTempFileCache compress cost:{}s url:{}", stopwatch.elapsed(TimeUnit.SECONDS), url);
            String processType = this.getPageCache().get("current_rpt_type");
            if (StringUtils.isNotEmpty(processType)) {
                ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
            }
            this.formView.getService(IClientViewProxy.class).addAction("download", url);
			String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, (String) null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
        }
    }

    /**
     * Returns the temp file URL for one workbook. A failure marks the whole export EXPORT_FAIL and
     * rethrows; the workbook is disposed and closed either way.
     */
    public String uploadTempFileCache(Workbook workbook, String fileName) {
        try {
            return ImportAndExportUtil.writeFile(workbook, fileName,43200);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
            throw new KDException(ex.getMessage());
        }finally {
			try {
				if(workbook instanceof SXSSFWorkbook) {
					SXSSFWorkbook sxssfWorkbook= (SXSSFWorkbook)workbook;
					deleteSXSSTempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (final IOException ex) {
				log.error(ex);
			}
		}
    }

	/**
	 * SXSSFWorkbook.dispose deletes the temporary files the streaming workbook kept on disk.
	 */
	private void deleteSXSSTempFile(SXSSFWorkbook workbook){
		workbook.dispose();
	}

	/**
	 * Status updates from this class never carry a message; messages are written directly through
	 * ExportLogService.
	 */
	private void updateExportFileStatus(String exportFileId, String url, String status) {
	    ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, status, null);
    }

	/**
	 * Progress is stored as the percentage string from getRatio.
	 */
	private void updateExportFileProgress(String exportFileId,String progress){
		ExportLogService.getInstance().updateExportFileProgress(exportFileId,progress);
	}

	/**
	 * Baseline and latest percentage for export-by-org: getRatio updates the latest, and
	 * exportByOrg moves it into the baseline after each organisation that produced files.
	 */
	private double preExportProgress = 0;
	private double currentExportProgress = 0;

	/**
	 * Returns a whole-number percentage string; DecimalFormat rounds half-even. A zero total gives
	 * "0%". For export-by-org the value is (done/total)·ratio plus the baseline; otherwise
	 * done/total. For example 3 of 4 gives "75%", while 4 of 4 would be "100%" and is reported as
	 * "99%". The quotient is narrowed to float before scaling.
	 */
	public String getRatio(Integer number1, Integer number2) {
		DecimalFormat df = new DecimalFormat("0");
		String result = "0%";
		if (number2 != 0) {
			if (this.reportExportTaskRequest.getExportDataRequests().get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG) {
				double percentProgress = ((float) (number1.doubleValue() / number2) * ratio) + preExportProgress;
				currentExportProgress = percentProgress;
				result = df.format(percentProgress * 100) + "%";
			} else {
				result = df.format((float) (number1.doubleValue() / number2) * 100) + "%";
			}
		}
		if ("100%".equals(result)) {
			result = "99%";
		}
		return result;
	}

	public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
		ImportAndExportUtil.zipWorkBook(zipOutputStream, workbook, excelFileName);
	}

	/**
	 * Adds each workbook to an in-memory zip under the name of its first sheet, then saves the
	 * bytes as "fileName.zip", registers the file and pushes the download. A zipping failure
	 * throws KDBizException; an upload failure only marks EXPORT_FAIL.
	 */
	private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
		if (CollectionUtils.isEmpty(workbooks)) {
			return;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		try {
			for (final Workbook workbook : workbooks) {
				this.zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new KDBizException("system is error, please call manager." + e.getMessage());
		} finally {
			try {
				// ByteArrayOutputStream.close has no effect, so closing the zip stream after it
				// still writes the zip's central directory into the buffer read below.
				outStream.close();
				zipOutputStream.close();
			} catch (IOException e) {
				log.error("epm-eb:exportdata");
				log.error(e);
			}
		}
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream,43200);
			String processType = this.getPageCache().get("current_rpt_type");
			if(StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(),10000);
			}
			formView.getService(IClientViewProxy.class).addAction("download", url);
			String exportFileId = this.getExportfileId();
            this.updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String exportFileId = this.getExportfileId();
			this.updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
		}
	}

	/**
	 * Runs in execute's finally block. When errors were collected the log becomes EXPORT_FAIL if
	 * no request succeeded and PART_END otherwise, with the messages joined by ";"; this
	 * overwrites a status set earlier, such as EXPORT_END. The cancel marker and the job cache
	 * entry are then removed.
	 */
	protected void afterExecute() {
		if (this.reportExportTaskRequest == null) {
			return;
		}
		List<String> errorMessageList = getErrorMsg();
		if (CollectionUtils.isNotEmpty(errorMessageList)) {
			ExportFileStatusEnum status;
			if (successCounter.get() == 0) {
				status = ExportFileStatusEnum.EXPORT_FAIL;
			} else {
				status = ExportFileStatusEnum.PART_END;
			}
			ExportLogService.getInstance().updateExportFileStatus(this.reportExportTaskRequest.getExportLogId() + "",
					null, status.getIndex(), String.join(";", errorMessageList));
		}
		ExportExceptionHelper.getInstance().removeCancelExportLogIdCache(this.reportExportTaskRequest.getExportLogId());
		if (this.reportExportTaskRequest != null && CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
		}
	}

    /**
     * Builds at most two messages: one listing oversize reports joined by ";" with the size limit,
     * and one with "label:message" for each failed template, joined by a full-width "；". Messages
     * keep first-seen order from the linked map; labels within one message come from a HashSet and
     * have no fixed order.
     */
    public List<String> getErrorMsg() {
        List<String> errorMessageList = new ArrayList<>(16);
        String errorMessage = "";
        if (CollectionUtils.isNotEmpty(moreThanMaxExportSizeTemplateInfos)) {
            errorMessage = ResManager.loadResFormat("报表：%1超过单个报表导出的最大单元格限制%2，不允许导出。", "POIExportCommand_005", "epm-eb-formplugin", new Object[]{String.join(";", moreThanMaxExportSizeTemplateInfos), maxExportSize});
            errorMessageList.add(errorMessage);
        }
        if(errorInfoMap!=null&&errorInfoMap.size()>0){
            List<String> errorInfos=new ArrayList<>(16);
            for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
                String key = entry.getKey();
                Set<String> value = entry.getValue();
                for (String s : value) {
                    errorInfos.add(ResManager.loadResFormat("%1:%2","","epm-eb-formplugin",new Object[]{s,key}));
                }
            }
            errorMessage=String.join("；",errorInfos);
            errorMessageList.add(errorMessage);
        }
        return errorMessageList;
    }

    public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	/**
	 * Requires a non-null task request, i.e. an instance built with the request-taking
	 * constructor.
	 */
	public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
		this.reportExportTaskRequest.setExportDataRequests(exportDataRequests);
	}

	/**
	 * Created on first use so callers always get a map, even for non-RPA exports.
	 */
	public Map<Long, Map<Integer, Pair<String, String>>> getFloatRowRangeMap() {
		if (floatRowRangeMap == null) {
			floatRowRangeMap = new HashMap<>(16);
		}
		return floatRowRangeMap;
	}

	public Map<Long, Map<String, List<DBFModel>>> getExamineRemarkMap() {
		if (examineRemarkMap == null) {
			examineRemarkMap = new HashMap<>(16);
		}
		return examineRemarkMap;
	}

	/**
	 * Scheduler entry point with no body; exports run through the no-argument execute().
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
	}

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	/**
	 * Takes effect only if called before writeToWorkbookV2 creates the base workbook.
	 */
	public void setNeedFlush(boolean needFlush) {
		this.needFlush = needFlush;
	}

	public void setReqTraceId(String reqTraceId) {
		this.reqTraceId = reqTraceId;
	}

	/**
	 * Returns the live set, so additions made during export are visible to the caller.
	 */
	public Set<String> getMoreThanMaxExportSizeTemplateInfos() {
		return moreThanMaxExportSizeTemplateInfos;
	}

	/**
	 * Returns the live map; exportByOrg replaces it at the start of each run, so a reference taken
	 * earlier will not see later errors.
	 */
	public Map<String, Set<String>> getErrorInfoMap() {
		return errorInfoMap;
	}
}
