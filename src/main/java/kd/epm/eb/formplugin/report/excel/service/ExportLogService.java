package kd.epm.eb.formplugin.report.excel.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The export log of report exports (eb_exportfilelist): the state of each export file, its
 * progress, its download url, its place in the queue of exports and the task that runs it.
 */
public final class ExportLogService {

    public static final String LOG_ENTITY = "eb_exportfilelist";

    private static final ExportLogService INSTANCE = new ExportLogService();

    private ExportLogService() {
    }

    public static ExportLogService getInstance() {
        return INSTANCE;
    }

    /** Sets the state of an export file (and its url and error when given). */
    public void updateExportFileStatus(String exportFileId, String url, String status, String errorMessage) {
        DynamicObject log = load(exportFileId);
        if (log == null) {
            return;
        }
        log.set("status", status);
        if (url != null) {
            log.set("url", url);
        }
        if (errorMessage != null) {
            log.set("errormsg", errorMessage);
        }
        if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
            log.set("progress", "100%");
        }
        log.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.update(log);
    }

    /** Sets the progress of an export file, in percent. */
    public void updateExportFileProgress(String exportFileId, int progress) {
        DynamicObject log = load(exportFileId);
        if (log == null) {
            return;
        }
        log.set("progress", progress + "%");
        log.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.update(log);
    }

    /** Sets the progress of an export file, as its text ("45%"). */
    public void updateExportFileProgress(String exportFileId, String progress) {
        DynamicObject log = load(exportFileId);
        if (log == null) {
            return;
        }
        log.set("progress", progress);
        log.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.update(log);
    }

    /** The export task of the reports' requests, made by the report. */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long exportTimeout) {
        return createReportExportTaskRequest(exportDataRequests, exportTimeout, POIExportCallerEnum.REPORT);
    }

    /**
     * The export task of the reports' requests: a new export file in the log (running, last in the
     * queue of exports) whose id the task carries, with the model of the first request and the
     * time the export may take; null when there is nothing to export.
     */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> exportDataRequests, long exportTimeout,
                                                                 POIExportCallerEnum caller) {
        if (exportDataRequests == null || exportDataRequests.isEmpty()) {
            return null;
        }
        Long modelId = exportDataRequests.get(0).getModelId();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", modelId);
        log.set("status", ExportFileStatusEnum.EXPORT_ING.getIndex());
        log.set("progress", "0%");
        log.set("caller", caller.name());
        log.set("queueorder", QueryServiceHelper.query(LOG_ENTITY, "id",
                new QFilter("status", "=", ExportFileStatusEnum.EXPORT_ING.getIndex()).toArray()).size() + 1);
        log.set("creator", UserUtils.getUserId());
        log.set("createdate", TimeServiceHelper.now());
        log.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        ReportExportTaskRequest taskRequest = new ReportExportTaskRequest();
        taskRequest.setExportLogId(log.getLong("id"));
        taskRequest.setModelId(modelId);
        taskRequest.setExportDataRequests(exportDataRequests);
        taskRequest.setExportTimeout((int) exportTimeout);
        return taskRequest;
    }

    /** Sets the place of the export in the queue (0: it runs now). */
    public void updateExportLogOrder(Long exportLogId, int order) {
        DynamicObject log = load(exportLogId == null ? null : String.valueOf(exportLogId));
        if (log == null) {
            return;
        }
        log.set("queueorder", order);
        SaveServiceHelper.update(log);
    }

    /** Numbers the exports still waiting 1, 2, ... in the order they were made. */
    public void updateExportLogOrderInQueue() {
        DynamicObject[] waiting = BusinessDataServiceHelper.load(LOG_ENTITY, "id,queueorder,createdate",
                new QFilter("queueorder", ">", 0).and(new QFilter("status", "=", ExportFileStatusEnum.EXPORT_ING.getIndex()))
                        .toArray(), "createdate");
        int order = 1;
        for (DynamicObject log : waiting) {
            log.set("queueorder", order++);
        }
        if (waiting.length > 0) {
            SaveServiceHelper.update(waiting);
        }
    }

    /** The export has started running. */
    public void updateExportLogToIng(Long exportLogId) {
        updateExportFileStatus(exportLogId == null ? null : String.valueOf(exportLogId), null,
                ExportFileStatusEnum.EXPORT_ING.getIndex(), null);
    }

    /** Keeps the id of the task that runs the export. */
    public void saveExportTask(Long exportLogId, Long taskId) {
        DynamicObject log = load(exportLogId == null ? null : String.valueOf(exportLogId));
        if (log == null) {
            return;
        }
        log.set("taskid", taskId);
        SaveServiceHelper.update(log);
    }

    private static DynamicObject load(String exportFileId) {
        if (exportFileId == null || exportFileId.isEmpty() || "null".equals(exportFileId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(exportFileId), LOG_ENTITY);
    }
}
