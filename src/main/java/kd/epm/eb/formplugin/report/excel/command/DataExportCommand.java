/*
 * Runs a report data export without a visible page. The constructor builds an off-screen form view
 * with its own page cache. exportReportData then handles each export request in turn: it fills the
 * request's period, data type and version from its report process record, and runs a fixed or
 * dynamic report plugin against the template model to compute cell values. For each template it
 * stores the container's cell data, the examine remarks and the float-area row ranges in three
 * maps keyed by template id, which callers read through the getters. The page cache is shared and
 * rewritten for every request, so requests are processed one after another in the loop.
 */
package kd.epm.eb.formplugin.report.excel.command;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.DataSpreadContainer;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据导出command
 **/
public class DataExportCommand {

    private static final Log log = LogFactory.getLog(DataExportCommand.class);

    /**
     * 入参
     */
    private final ReportExportTaskRequest reportExportTaskRequest;
    /**
     * 浮动行区域
     */
    private final Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap;

    /**
     * 数据模型 (templateId -> row_col -> value)
     */
    private final Map<Long, Map<String, Object>> reportDataMap;
    /**
     * Examine remarks per template id; a template gets an entry only when its plugin returned at
     * least one remark.
     */
    private final Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap;
    /**
     * form view
     */
    private final IFormView formView;
    /**
     * 页面缓存
     */
    private final IPageCache pageCache;

    /**
     * The view is built first because the page cache field is taken from it; initFormView can
     * throw KDBizException, in which case no command is created.
     */
    public DataExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
        IFormView formView = initFormView();
        this.formView = formView;
        this.pageCache = formView.getPageCache();
        this.reportExportTaskRequest = reportExportTaskRequest;
        // All three result maps start empty and are filled only by exportReportData.
        this.floatRowRangeMap = new HashMap<>(16);
        this.reportDataMap = new HashMap<>(16);
        this.reportExamineRemarkMap = new HashMap<>(16);
    }

    /**
     * 初始化form view
     *
     * @return form view
     */
    public final IFormView initFormView() {
        // The same form id serves as both the form id and the entity type id of the form config.
        String formId = "bgm_exportbyorg";
        // A random page id gives each command its own page cache, so parallel commands do not
        // share cache keys.
        String pageId = UUID.randomUUID() + "";

        FormShowParameter params = new FormShowParameter();
        params.setPageId(pageId);
        params.setAppId("bgm");
        params.setFormId(formId);
        // 缩短页面缓存的过期时间
        params.setCacheExpireTime(System.currentTimeMillis() - 3600000);
        FormConfig cfg = new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);

        IFormView fv = new FormView();
        // The page cache is registered as the IPageCache service under the same page id as the
        // show parameters, before initialize is called.
        fv.addService(IPageCache.class, new PageCache(pageId));
        fv.initialize(params);

        IFormController srv = fv.getService(IFormController.class);
        try {
            // loadData is called reflectively by name with no arguments; any failure is logged and
            // rethrown as KDBizException carrying only the message.
            MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
        } catch (Exception e) {
            log.error("POIExportCommand:MethodUtils.invokeMethod error:");
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return fv;
    }

    /**
     * 执行导出
     */
    public void exportReportData() {
        // A null task or an empty request list returns at once and leaves every result map empty.
        if (reportExportTaskRequest == null || CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        // The model id comes from the first request only, and the single model cache built from it
        // is reused for every request in the loop.
        ReportExportDataRequest reportExportDataRequest = reportExportTaskRequest.getExportDataRequests().get(0);
        // 仅需要针对本次导出的报表进行 模型信息缓存即可
        Long modelId = reportExportDataRequest.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        log.info("exportCommand:modelId:" + modelId);
        try {
            for (ReportExportDataRequest request : reportExportTaskRequest.getExportDataRequests()) {
                // Reads period, data type and version from the report process record matching the
                // request's process id; if no record exists the request is skipped silently and
                // its template gets no entries.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess",
                        "period, datatype, version", new QFilter[]{
                                new QFilter("id", "=", request.getProcessId())
                        });
                if (dynamicObject == null) {
                    continue;
                }
                long periodId = dynamicObject.getLong("period");
                long dataTypeId = dynamicObject.getLong("datatype");
                long versionId = dynamicObject.getLong("version");
                // The values are written back into the request; the period id is later cached as
                // CURRENT_PERIOD during plugin setup.
                request.setPeriodId(periodId);
                request.setDataTypeId(dataTypeId);
                request.setVersionId(versionId);
                // A fresh remark map per request, so remarks of one template never mix into
                // another's entry.
                Map<String, List<DBFModel>> examineRemarkMap = new HashMap<>(16);
                Map<Long, Map<String, Object>> templateDataMap = doExportRequest(request, modelCache, examineRemarkMap);
                if (MapUtils.isNotEmpty(templateDataMap)) {
                    // The returned map holds one entry keyed by template id; if two requests share
                    // a template id, the later request's data replaces the earlier one.
                    reportDataMap.putAll(templateDataMap);
                }
                if (MapUtils.isNotEmpty(examineRemarkMap)) {
                    reportExamineRemarkMap.put(request.getTemplateId(), examineRemarkMap);
                }
            }
        } catch (Exception e) {
            // Any failure, including a KDBizException thrown deeper, is logged and rewrapped;
            // entries collected for earlier requests stay in the maps.
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 执行单个请求
     *
     * @param request 请求信息
     * @param modelCacheHelper 模型缓存
     * @param examineRemarkMap 该模板的数据备注信息
     * @return <templateId, <row_col, value>>
     */
    private Map<Long, Map<String, Object>> doExportRequest(final ReportExportDataRequest request,
                                                           final IModelCacheHelper modelCacheHelper,
                                                           final Map<String, List<DBFModel>> examineRemarkMap) {
        log.info("---begin export doExportRequest");
        // Rewrites the shared page cache keys for this request before the template model is built
        // with that same cache, so stale values from the previous request are replaced.
        cacheContextParam(request);
        // 模板对象
        ITemplateModel templateModel = ExportHelper.buildTemplateModel(request.getTemplateId(), pageCache,
                request.getEntityViewId(), true);
        templateModel.setModelId(request.getModelId());
        // With no data unit on the request, the template keeps its own data unit.
        if (request.getDataUnit() != null) {
            templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
        }
        // 填充报表插件信息
        DataSpreadContainer spreadContainer = new DataSpreadContainer();
        AbstractReportPlugin abstractReportPlugin;
        try {
            log.info("export initReportPlugin begin.");
            // Data refresh is always requested here; the plugin fills spreadContainer, whose data
            // map is returned below.
            abstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, true);
            // 获取审核备注
            Map<String, List<DBFModel>> remarkMap = ExportHelper.getExamineRemark(abstractReportPlugin);
            if (MapUtils.isNotEmpty(remarkMap)) {
                examineRemarkMap.putAll(remarkMap);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        // 区域行信息
        buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
        // 返回数据
        return ImmutableMap.of(request.getTemplateId(), spreadContainer.getDataMap());
    }

    /**
     * 设置报表参数
     *
     * @param request 请求报表信息
     */
    private void cacheContextParam(ReportExportDataRequest request) {
        // Ids are turned into strings by concatenation, so a null id is stored as the text "null".
        pageCache.put("current_org", request.getEntityId() + "");
        pageCache.put("current_rpt", request.getTemplateId() + "");
        // The process type must be non-null, or this line throws a NullPointerException.
        pageCache.put("current_rpt_type", request.getProcessType().getNumber());
        pageCache.put("current_processid", request.getReportProcessId() + "");
        pageCache.put("current_report_id", request.getProcessId() + "");
    }

    /**
     * 初始化导出report插件
     * @param request 请求信息
     * @param templateModel 模板模型
     * @param modelCacheHelper 模型缓存
     * @param spreadContainer 容器
     * @param isRefreshData 是否刷新数据
     * @return 返回报表插件数据
     */
    private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request,
                                                  ITemplateModel templateModel,
                                                  IModelCacheHelper modelCacheHelper,
                                                  ISpreadContainer spreadContainer,
                                                  boolean isRefreshData) {
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                request.getEntityViewId(), request.getEntityId());
        // An org missing from the given view fails the whole export with a localized message
        // naming the view id and entity id.
        if (orgMember == null) {
            throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "", "epm-eb-formplugin",
                    request.getEntityViewId(), request.getEntityId()));
        }
        // The template type is compared as a string with the EBFIX number; every other type,
        // including null, takes the dynamic plugin.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber()
                .equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));

        Long exportLogId = reportExportTaskRequest.getExportLogId();
        // The two plugins take different arguments: the fixed one receives the whole request, the
        // dynamic one receives the sheet name.
        AbstractReportPlugin abstractReportPlugin = isFixReport ?
                // POIFixReportProcess，固定报表使用，判断templateType = FIX
                new POIFixReportProcess(exportLogId, spreadContainer, isRefreshData, request, 0) :
                // POIDynamicReportProcess，动态报表使用，判断templateType如果不为FIX
                new POIDynamicReportProcess(exportLogId, spreadContainer,
                        request.getSheetName(), isRefreshData, 500000);
        // 设置view信息
        abstractReportPlugin.setView(formView);
        // 初始化
        abstractReportPlugin.initialize();
        // 设置报表过程ID
        abstractReportPlugin.setProcessId(request.getProcessId());
        // Two ids are set here: the task process id from the request's report process id, and
        // above it the process id.
        abstractReportPlugin.setTaskProcessId(request.getReportProcessId());

        // 设置业务实体类型
        abstractReportPlugin.setProcessType(request.getProcessType().getNumber());

        abstractReportPlugin.setTemplateModel(templateModel);
        // 设置默认维度成员
        templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(
                request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);
        // The entity dimension's view is forced to the request's entity view before default
        // members are converted to ids, so ids resolve within that view.
        Map<String, Long> dimensionView = templateModel.getDimensionView();
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());
        abstractReportPlugin.setDefaultDimMember(
                ReportExportHelper.getInstance().getDefaultDimMemberIdMap(
                        request.getDefaultDimMemberMap(), modelCacheHelper, dimensionView));
        abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
        abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

        // 缓存bg模板信息
        pageCache.put("bgtemplate_info",
                ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        // 缓存区间信息
        pageCache.put("CURRENT_PERIOD", request.getPeriodId() + "");

        // 过滤条件设置
        if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
            // Caller-supplied filters are used as given; otherwise defaults are computed from the
            // org number, template and process and written back into the request.
            abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
        } else {
            Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(
                    null, modelCacheHelper, orgMember.getNumber(), templateModel, pageCache,
                    request.getProcessId(), request.getEntityViewId());
            List<Map<String, List<MemberCondition>>> list = new ArrayList<>(16);
            list.add(filterMember);
            abstractReportPlugin.setFilterMemberMap(list);
            // Writing the default list back into the request makes sure handleFilterHidden below
            // receives a non-empty list in both branches.
            request.setFilterMemberList(list);
        }
        // 模板信息
        abstractReportPlugin.afterCreateNewData(null);
        // Uses the request's filter list, which is the same list the plugin received.
        abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
        return abstractReportPlugin;
    }

    /**
     * 输出区域的行信息
     * @param templateId 模板id
     * @param abstractReportPlugin 报表插件信息
     */
    private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
        // A new helper is created on each call; it turns the plugin's multi-area manager into row
        // ranges keyed by an integer.
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, Pair<String, String>> floatAreaRow =
                exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
        // Replaces any ranges stored earlier for the same template id.
        this.floatRowRangeMap.put(templateId, floatAreaRow);
    }

    /**
     * Returns the live mutable map, not a copy; it is empty until exportReportData has run.
     */
    public Map<Long, Map<Integer, Pair<String, String>>> getFloatRowRangeMap() {
        return floatRowRangeMap;
    }

    /**
     * Live map of template id to cell values; templates whose process record was missing are
     * absent.
     */
    public Map<Long, Map<String, Object>> getReportDataMap() {
        return reportDataMap;
    }

    /**
     * Live map holding only templates that produced examine remarks.
     */
    public Map<Long, Map<String, List<DBFModel>>> getReportExamineRemarkMap() {
        return reportExamineRemarkMap;
    }
}
