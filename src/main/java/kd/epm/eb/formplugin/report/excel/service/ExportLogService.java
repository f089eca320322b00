package kd.epm.eb.formplugin.report.excel.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;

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
            log.set("fileurl", url);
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
