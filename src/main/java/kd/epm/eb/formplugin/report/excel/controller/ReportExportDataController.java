/*
 * Takes a batch of report export requests from a form, applies optional limits read from the form
 * model, writes an operation log, and submits one export task either to the dispatch service or to
 * a local thread pool. exportReportData drives the flow: it cleans file names, calls
 * writeHandleLog, then rejects the batch if checkRequestIsRepeatInQueue finds a queued job for the
 * same model with the same request hash codes. If submission throws, the task request is removed
 * from that model's job cache. The caller gets a map with a message under "success" or "failed".
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description Submits report export tasks
 */
public class ReportExportDataController {
    private static final Log log = LogFactory.getLog(ReportExportDataController.class);

    /**
     * Lazy holder: the JVM creates INSTANCE once, thread-safely, when Holder is first loaded,
     * which happens on the first getInstance call.
     */
    private static class Holder {

        private static final ReportExportDataController INSTANCE = new ReportExportDataController();
    }

    /**
     * @Description Returns the singleton instance
     * @Return ReportExportDataController
     */
    @SdkDeprecated
    public static ReportExportDataController getInstance() {
        return Holder.INSTANCE;
    }

    private ReportExportDataController() {
    }

    /**
     * Generated once when the class is initialized, so it stays fixed while the class is loaded.
     */
    public static final Long currentQueueId = GlobalIdUtil.genGlobalLongId();

    /**
     * Reads the export type from the first request only, so the list must be non-empty;
     * exportReportData checks this before calling.
     */
    private void writeHandleLog(List<ReportExportDataRequest> exportDataRequestList) {

        ReportExportDataRequest request = exportDataRequestList.get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

        MultiLangEnumBridge opName = null;
        MultiLangEnumBridge opDescription = null;
        String[] opDescArgs = null;

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
            opName = new MultiLangEnumBridge("导出数据", "ReportExportDataController_01","epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge("导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            // The description argument is the batch size, e.g. three requests give "3".
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.size())};
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            opName = new MultiLangEnumBridge("导出模板","ReportExportDataController_02","epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge( "导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.size())};
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            opName = new MultiLangEnumBridge("按组织导出","ReportExportDataController_03", "epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge("导出组织：%1$s，组织范围：%2$s", "ReportExportDataController_05","epm-eb-formplugin");
            // Only the first request's entity id and org range name go into the description, even
            // when the batch holds several requests.
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.get(0).getEntityId()), exportDataRequestList.get(0).getExportByOrgRange().getName()};
        }

        // opName stays null for any other export type, including a null type, and then no
        // operation log is written.
        if (opName != null) {
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(), request.getFormId(), null,
                    "export", opName, opDescription, opDescArgs);
            OperationLogUtil.log(logInfo);
        }
    }

    /**
     * @param exportDataRequestList export requests
     * @param formView              current form view
     * @Description Submits the export requests as one export task
     * @Return result message keyed by "success" or "failed"
     */
    public Map<String, String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack) {
        Map<String, String> result = new HashMap<>(16);
        // An empty or null list, or a missing view, fails at once, with no log entry and no
        // duplicate check.
        if (CollectionUtils.isEmpty(exportDataRequestList) || formView == null) {
            result.put("failed", ResManager.loadKDString("暂无可导出任务。", "ReportExportDataController_003", "epm-eb-formplugin"));
            return result;
        }

        // optional limits configured on the form
        IDataEntityProperty maxExportSizeProp = formView.getModel().getProperty("maxexportsize");
        // Each limit is read only when the form's model defines the property; otherwise it stays
        // null and the value from the request or task request is kept.
        Object maxExportSizeObj = null;
        if (maxExportSizeProp != null) {
            maxExportSizeObj = formView.getModel().getValue("maxexportsize");
        }
        IDataEntityProperty exportTimoutProp = formView.getModel().getProperty("exporttimout");
        Object exportTimoutObj = null;
        if (exportTimoutProp != null) {
            exportTimoutObj = formView.getModel().getValue("exporttimout");
        }
        IDataEntityProperty maxExportSheetSizeProp = formView.getModel().getProperty("maxexportsheet");
        Object maxExportSheetSizeObj = null;
        if (maxExportSheetSizeProp != null) {
            maxExportSheetSizeObj = formView.getModel().getValue("maxexportsheet");
        }
        IDataEntityProperty maxExportEntitySizeProp = formView.getModel().getProperty("maxexportentity");
        Object maxExportEntitySizeObj = null;
        if (maxExportEntitySizeProp != null) {
            maxExportEntitySizeObj = formView.getModel().getValue("maxexportentity");
        }

        // The model id of the first request stands for the whole batch; it keys both the duplicate
        // check and the cache cleanup on failure.
        Long modelId = exportDataRequestList.get(0).getModelId();
        for (ReportExportDataRequest request : exportDataRequestList) {
            // File names are cleaned before logging and before the duplicate check, so the check
            // sees the cleaned requests.
            request.setFileName(getSecurityHeader(request.getFileName()));
        }
        // The log is written before the duplicate check, so a batch rejected as a repeat still
        // leaves an operation log entry.
        writeHandleLog(exportDataRequestList);

        boolean isRepeatInQueue = checkRequestIsRepeatInQueue(exportDataRequestList, exportDataRequestList.get(0).getModelId());
        if (isRepeatInQueue) {
            result.put("failed", ResManager.loadKDString("已存在相同的报表导出任务，请稍后再试。", "ReportExportDataController_005", "epm-eb-formplugin"));
            return result;
        }

        // The timeout is taken as seconds and turned into milliseconds, e.g. a form value of 300
        // gives 300000. Without a form value, the first request's timeout is used. A value that is
        // not an integer makes parseInt throw outside the try block, so the exception reaches the
        // caller.
        long timeoutMillions;
        if (exportTimoutObj != null) {
            timeoutMillions = Integer.parseInt(exportTimoutObj.toString()) * 1000L;
        } else {
            timeoutMillions = exportDataRequestList.get(0).getExportTimeout() * 1000L;
        }
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(exportDataRequestList, timeoutMillions);
        // These form values are applied after createReportExportTaskRequest, so they override
        // whatever that call set.
        if (maxExportSizeObj != null) {
            reportExportTaskRequest.setMaxExportSize(Integer.parseInt(maxExportSizeObj.toString()));
        }
        if (exportTimoutObj != null) {
            reportExportTaskRequest.setExportTimeout(Integer.parseInt(exportTimoutObj.toString()));
        }

        if (maxExportSheetSizeObj != null) {
            reportExportTaskRequest.setMaxExportSheet(Integer.parseInt(maxExportSheetSizeObj.toString()));
        }

        if (maxExportEntitySizeObj != null) {
            reportExportTaskRequest.setMaxExportEntity(Integer.parseInt(maxExportEntitySizeObj.toString()));
        }
        try {

            // Reads the default value of the usedistask field of bgm_reportexport metadata; the
            // supplier gives false when no value is available.
            boolean useDisTask = (boolean) CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport", "usedistask", () -> false);

            if(useDisTask){
                // run the export through the dispatch service
                String appId = "eb";
                // The target app id comes from ParamServiceHelper, using the BCS_SERVICE_APPID key
                // and "eb".
                String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                Object taskId = DispatchServiceHelper.invokeBizService("epm", _appId, "ReportExportService", "export",
                        new Object[]{reportExportTaskRequest});
                // The returned task id is linked to the export log record; a null id saves no
                // link, but the submission still counts as a success.
                if (taskId != null) {
                    ExportLogService.getInstance().saveExportTask(reportExportTaskRequest.getExportLogId(), IDUtils.toLong(taskId));
                }
            }else {
                // run the export in the local thread pool
                ReportExportConsumer reportExportConsumer = new ReportExportConsumer(reportExportTaskRequest);
                // submit returns at once and the consumer runs later, so the success message means
                // the task is queued, not finished.
                EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);
            }

            result.put("success", ResManager.loadKDString("报表导出任务已成功提交，请注意下载列表中的导出进度。", "ReportExportDataController_001", "epm-eb-formplugin"));

        } catch (Exception e) {
            log.error("reportExport submit error.", e);
            // Removing this task request from the model's job cache keeps a later retry from being
            // rejected as a duplicate by checkRequestIsRepeatInQueue.
            ReportExportJobCacheHelper.remove(this.getReportExportJobInfoCacheKey(modelId), reportExportTaskRequest);
            String errorInfo = ResManager.loadResFormat("提交导出任务发生异常，请联系管理员。Trace ID：%1。", "ReportExportPublisher_002", "epm-eb-formplugin", RequestContext.get().getTraceId());
            // Business exceptions show their own message; any other exception gives the generic
            // text with the request's trace id.
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            result.put("failed", errorInfo);
        }

        return result;
    }

    /**
     * @Description Removes special characters from a file name
     * @Param sourceHeader file name to clean
     * @Return java.lang.String
     */
    public String getSecurityHeader(String sourceHeader) {
        // A null name is returned unchanged.
        if (sourceHeader == null) {
            return sourceHeader;
        }
        // The pattern is compiled on every call. It removes ASCII punctuation such as : * ? < > |
        // and quotes, the full-width brackets 【】, and carriage returns and line feeds. For
        // example, "Q1:Budget*" becomes "Q1Budget".
        Pattern pa = Pattern.compile("[`~!@#$%^&*()\\+\\=\\{}|:\"?><【】\\r\\n]");
        Matcher matcher = pa.matcher(sourceHeader);
        // replaceAll resets the matcher and scans the whole string, so the earlier find does not
        // cause any match to be skipped.
        if (matcher.find()) {
            sourceHeader = matcher.replaceAll("");
        }

        return sourceHeader;
    }


    /**
     * @param modelId model ID
     * @Description Cache key of the queued export jobs of a model
     * @Return java.lang.String
     */
    private String getReportExportJobInfoCacheKey(Long modelId) {
        return ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(modelId);
    }

    /**
     * @param requests export requests to check
     * @param modelId  model ID
     * @Description Checks whether a job with the same requests is already queued for the model
     * @Return boolean
     */
    private boolean checkRequestIsRepeatInQueue(List<ReportExportDataRequest> requests, Long modelId) {

        // Each cached map holds lists of request hash codes, one list per queued job of this
        // model.
        String cacheKey = getReportExportJobInfoCacheKey(modelId);
        List<Map<String, List<Integer>>> currentRequestHashCodeSetList = ReportExportJobCacheHelper.getJobInfoHashCodeList(cacheKey);
        // An empty cache or an empty request list never counts as a repeat.
        if (CollectionUtils.isEmpty(currentRequestHashCodeSetList)) {
            return false;
        }
        if (CollectionUtils.isEmpty(requests)) {
            return false;
        }

        for (Map<String, List<Integer>> currentRequestHashCodeSetMap : currentRequestHashCodeSetList) {
            for (Map.Entry<String, List<Integer>> entry : currentRequestHashCodeSetMap.entrySet()) {
                // hash codes of the requests of a queued job
                List<Integer> currentRequestHashCodeSet = entry.getValue();
                // A queued job can only match when it has the same number of requests, which skips
                // the per-request scan for jobs of another size.
                if (requests.size() != currentRequestHashCodeSet.size()) {
                    continue;
                }
                boolean isCommon = true;
                // Order is ignored and only membership is tested. With queued codes [11, 22], new
                // requests hashing to 22 and 11 match. Requests hashing to 11 and 11 also match,
                // because each one is contained in the list.
                for (ReportExportDataRequest request : requests) {
                    if (!currentRequestHashCodeSet.contains(request.hashCode())) {
                        isCommon = false;
                        break;
                    }
                }
                if (isCommon) {
                    // The first matching job ends the search.
                    return true;
                }
            }
        }
        return false;
    }

}
