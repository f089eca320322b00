/*
 * Builds one report export request per template of an RPA scheme and runs the requests through the
 * report export commands, which either write an Excel workbook or collect raw cell data. Both
 * public entry points share one pipeline. createReportExportDataRequestList resolves a report
 * process for each template, and getPageDefaultMember fills in page dimensions from the scheme's
 * ids. ExportLogService then wraps the requests in a task with an 1800-second limit, and a command
 * performs the export. Results reach the caller through maps and a list that the caller owns and
 * that are filled in place.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.formplugin.report.excel.command.DataExportCommand;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

public class EbReportDataService {

    private static final Log log = LogFactory.getLog(EbReportDataService.class);


    /**
     * Holder-class idiom: the JVM initialises InnerClass once, on the first getInstance call, so
     * every caller receives the same lazily created instance without explicit locking.
     */
    private static class InnerClass {
        private static final EbReportDataService instance = new EbReportDataService();
    }

    public static EbReportDataService getInstance() {
        return EbReportDataService.InnerClass.instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain an instance.
     */
    private EbReportDataService() {
    }


    /**
     * Returns only the first workbook written, or null when no task request is created or no
     * workbook results. floatRowRangeMap and reportExamineRemarkMap are output parameters that are
     * merged with putAll, so existing keys are overwritten. When reportProcessIds is non-null, it
     * receives one process id per request, duplicates included.
     */
    public Workbook createWorkbook(DynamicObject rpaScheme, long entityId, Long entityViewId, String fileName,
                                   Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                                   Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap, List<Long> reportProcessIds) {

        //1 请求数据
        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, entityViewId, fileName);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(request, 1800L, POIExportCallerEnum.RPA);
        if (reportExportTaskRequest == null) {
            return null;
        }
        // Ids are appended only after a task request exists, so a null task leaves the caller's
        // list untouched.
        if (reportProcessIds != null && request != null) {
            request.forEach(f -> reportProcessIds.add(f.getProcessId()));
        }
        // The timeout is registered under the export log id, using the same 1800 value passed to
        // createReportExportTaskRequest, so both limits agree.
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 1800);

        POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
        List<Workbook> workbooks = exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPA);
        // The float-row and remark maps are taken from the command after writing and merged only
        // when they are non-empty.
        Map<Long, Map<Integer, Pair<String, String>>> wbFloatRowMap = exportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(wbFloatRowMap)) {
            floatRowRangeMap.putAll(wbFloatRowMap);
        }
        Map<Long, Map<String, List<DBFModel>>> wbExamineRemarkMap = exportCmd.getExamineRemarkMap();
        if (MapUtils.isNotEmpty(wbExamineRemarkMap)) {
            reportExamineRemarkMap.putAll(wbExamineRemarkMap);
        }
        if (CollectionUtils.isNotEmpty(workbooks)) {
            return workbooks.get(0);
        }
        return null;
    }


    /**
     * Runs the same pipeline as createWorkbook but with DataExportCommand, which collects cell
     * data into reportDataMap instead of writing a workbook. Nothing is returned, and on a null
     * task request every output parameter stays unchanged.
     */
    public void getReportData(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName,
                              Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap,
                              Map<Long, Map<String, Object>> reportDataMap, Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap,
                              List<Long> reportProcessIds) {
        //1 请求数据
        List<ReportExportDataRequest> request = createReportExportDataRequestList(rpaScheme, entityId, entityViewId, fileName);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(request, 1800L, POIExportCallerEnum.RPA);
        if (reportExportTaskRequest == null) {
            return;
        }

        if (reportProcessIds != null && request != null) {
            request.forEach(f -> reportProcessIds.add(f.getProcessId()));
        }
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 1800);
        DataExportCommand dataExportCmd = new DataExportCommand(reportExportTaskRequest);
        dataExportCmd.exportReportData();
        // Report data and remark maps are merged without an emptiness check, while the float-row
        // map is merged only when non-empty.
        reportDataMap.putAll(dataExportCmd.getReportDataMap());
        reportExamineRemarkMap.putAll(dataExportCmd.getReportExamineRemarkMap());
        Map<Long, Map<Integer, Pair<String, String>>> floatRowMap = dataExportCmd.getFloatRowRangeMap();
        if (MapUtils.isNotEmpty(floatRowMap)) {
            floatRowRangeMap.putAll(floatRowMap);
        }
    }


    /**
     * Reads the model, data type, version and period ids from the scheme and turns each
     * entrytemplate row into at most one request. Templates are keyed by id, so Collectors.toMap
     * throws IllegalStateException when two rows share a template id. Request order follows the
     * map's iteration order. A template is skipped when no report process exists for this
     * combination, when the process has no quotes, or when the first quote set is empty.
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList(DynamicObject rpaScheme, Long entityId, Long entityViewId, String fileName) {
        long modelId = rpaScheme.getLong("model.id");
        long dataTypeId = rpaScheme.getLong("datatype.id");
        long versionId = rpaScheme.getLong("version.id");
        long periodId = rpaScheme.getLong("period.id");
        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        Map<Long, String> templateMap = templateList.stream().collect(Collectors.toMap(dy -> dy.getLong("template.id"), dy -> dy.getString("template.name")));
        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);

        for (Map.Entry<Long, String> entry : templateMap.entrySet()) {
            long templateId = entry.getKey();
            String sheetName = entry.getValue();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance()
                    .getReportProcess(modelId, templateId, entityId, periodId, dataTypeId, versionId);
            if (reportProcess == null) {
                continue;
            }
            Long processId = reportProcess.getId();
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = ReportProcessQuoteService.getInstance()
                    .getReportProcessQuote(processId, modelId);
            if (MapUtils.isEmpty(reportProcessQuote)) {
                continue;
            }
            // Only the first entry of the quote map is used, and its key becomes the process type.
            // When several process types are present, which one comes first depends on the map's
            // iteration order.
            Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> first = reportProcessQuote.entrySet().iterator().next();
            Set<ReportProcessQuote> processQuotes = first.getValue();
            if (CollectionUtils.isEmpty(processQuotes)) {
                continue;
            }
            ProcessTypeEnum processType = first.getKey();
            // getSourceId2 of the first quote in the set is passed as the report process id,
            // alongside the process's own id.
            long reportProcessId = processQuotes.iterator().next().getSourceId2();
            Map<String, String> pageDimMemberMap = getPageDefaultMember(modelId, templateId, entityId, entityViewId, dataTypeId, versionId, periodId);
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, entityViewId, processId, reportProcessId, processType,
                    modelId, false, false, pageDimMemberMap, fileName, sheetName, ReportExportTypeEnum.EXPORT_DATA, true);
            // Dimension names are switched on after construction because the constructor arguments
            // do not set this flag.
            reportExportDataRequest.setShowDimName(true);
            reportExportDataRequests.add(reportExportDataRequest);
        }
        return reportExportDataRequests;
    }


    /**
     * Maps each page dimension number of the template to the number of the member to preselect.
     * Entity, Version, DataType and BudgetPeriod take the ids passed in, and any other page
     * dimension is left out. An empty map is returned when the template model cannot be loaded.
     */
    private Map<String, String> getPageDefaultMember(long modelId, long templateId, long entityId, Long entityViewId,
                                                     long dataTypeId, long versionId, long periodId) {
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null) {
            return pageDimMemberMap;
        }
        ITemplateModel templateModel = pair.getLeft();
        if (templateModel == null) {
            return pageDimMemberMap;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            long memberId = 0L;
            // viewId stays 0 except for Entity, where the caller's entity view id is used. Because
            // viewId is a boxed Long, a null entityViewId passes through unchanged.
            Long viewId = 0L;
            if (SysDimensionEnum.Entity.getNumber().equals(number)) {
                memberId = entityId;
                viewId = entityViewId;
            } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
                memberId = versionId;
            } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
                memberId = dataTypeId;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                memberId = periodId;
            }
            // An id of 0 or below means no member. For example, versionId 0 skips the lookup, so
            // Version is absent from the map. A member that cannot be found in the model cache is
            // also skipped.
            if (memberId > 0L) {
                Member member = modelCache.getMember(number, viewId, memberId);
                if (member != null) {
                    pageDimMemberMap.put(number, member.getNumber());
                }
            }
        }
        return pageDimMemberMap;
    }


}
