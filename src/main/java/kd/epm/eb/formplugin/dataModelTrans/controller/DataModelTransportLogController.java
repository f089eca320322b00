package kd.epm.eb.formplugin.dataModelTrans.controller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the transport log of a model export or import (entity bgmd_modeltransport_log): its
 * status ("1" done, "0" failed), error, file and progress.
 */
public final class DataModelTransportLogController {

    public static final String LOG_ENTITY = "bgmd_modeltransport_log";

    private static final DataModelTransportLogController INSTANCE = new DataModelTransportLogController();

    private DataModelTransportLogController() {
    }

    public static DataModelTransportLogController getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the outcome of the run to its log; a null message or url leaves the former one, and a
     * negative progress leaves the progress.
     */
    public void updateLog(Long logId, String status, String errorMessage, String fileUrl, int progress) {
        DynamicObject log = load(logId);
        if (log == null) {
            return;
        }
        log.set("status", status);
        if (errorMessage != null) {
            log.set("errormessage", errorMessage);
        }
        if (fileUrl != null) {
            log.set("fileurl", fileUrl);
        }
        if (progress >= 0) {
            log.set("progress", progress);
        }
        log.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.update(log);
    }

    public void updateProgress(Long logId, int progress) {
        DynamicObject log = load(logId);
        if (log == null) {
            return;
        }
        log.set("progress", progress);
        SaveServiceHelper.update(log);
    }

    private static DynamicObject load(Long logId) {
        if (logId == null || logId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(logId, LOG_ENTITY);
    }
}
