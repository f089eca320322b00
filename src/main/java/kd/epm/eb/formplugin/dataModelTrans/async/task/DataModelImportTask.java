/*
 * Runs a model import in the scheduler: it restores the request from the job params, copies it
 * into an import param, runs DataModelImportMain.doSaveV2, and records the outcome both in the
 * transport log and in the map sent back to the page. Success and failure both end with progress
 * 100 and the feedback map; only a missing request skips the map. Any exception from the import is
 * caught and turned into status failed with a message.
 */
package kd.epm.eb.formplugin.dataModelTrans.async.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;

/**
 * Background model import (started by DataModelImportController): imports the file of the
 * Base64-serialized request under "dataModelImportRequest" and reports "status", "errorMessage",
 * "importModelType", "importParam" and "importResult" (both Base64) and "transportLogId".
 */
public class DataModelImportTask extends AbstractTask {
    /**
     * DataModelImportController stores the Base64 request under this same key.
     */
    public static final String REQUEST_KEY = "dataModelImportRequest";
    private static final Log log = LogFactory.getLog(DataModelImportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Filled before the try so that importModelType and transportLogId reach the page even
        // when the import fails.
        Map<String, Object> returnData = new HashMap<>(16);
        Object requestObj = map == null ? null : map.get(REQUEST_KEY);
        // With no request there is no log id to update, so the task only completes its progress
        // and sends no custom data.
        if (requestObj == null) {
            feedbackProgress(100);
            return;
        }
        // Runs outside the try, so a failure to restore the request leaves execute without
        // updating the log or sending feedback.
        DataModelImportRequest request = (DataModelImportRequest) SerializationUtils.deSerializeFromBase64(requestObj.toString());
        ImportModelTypeEnum type = request.getImportModelTypeEnum() == null ? ImportModelTypeEnum.DEFAULT
                : request.getImportModelTypeEnum();
        returnData.put("importModelType", type.getCode());
        returnData.put("transportLogId", IDUtils.toString(request.getTransportLogId()));
        try {
            DataModelImportParam importParam = toImportParam(request, type, (String) map.get("modelNumber"));
            DataModelImportResult result = new DataModelImportMain().doSaveV2(importParam);
            if (result == null) {
                throw new KDBizException(ResManager.loadKDString("导入参数不完整，体系未导入。", "DataModelImportTask_0", "epm-eb-formplugin"));
            }
            returnData.put("importParam", SerializationUtils.serializeToBase64(importParam));
            returnData.put("importResult", SerializationUtils.serializeToBase64(result));
            returnData.put("status", "success");
            DataModelTransportLogController.getInstance().updateLog(request.getTransportLogId(), "1", null, null, 100);
        } catch (Exception e) {
            log.error(e);
            // Business exceptions, including the one thrown for a null result, show their own
            // message. Any other exception gets a generic message, and its details go only to the
            // error log.
            String errorMessage = e instanceof KDBizException ? e.getMessage()
                    : ResManager.loadKDString("体系导入发生异常，请联系管理员查看日志。", "DataModelImportTask_1", "epm-eb-formplugin");
            returnData.put("status", "failed");
            returnData.put("errorMessage", errorMessage);
            // Progress -1 leaves the stored progress as it was, since updateLog skips negative
            // values.
            DataModelTransportLogController.getInstance().updateLog(request.getTransportLogId(), "0", errorMessage, null, -1);
        }
        feedbackProgress(100);
        feedbackCustomdata(returnData);
    }

    private DataModelImportParam toImportParam(DataModelImportRequest request, ImportModelTypeEnum type, String modelNumber) {
        DataModelImportParam importParam = new DataModelImportParam(request.isExist(), request.getImportType(), type);
        importParam.setFileUrl(request.getFileUrl());
        importParam.setFileName(request.getFileName());
        importParam.setFromModelID(request.getFromModelId());
        importParam.setToModelID(request.getToModelId());
        importParam.setDatasourceId(request.getDatasourceId());
        importParam.setBreakImport(request.isBreakImport());
        importParam.setSkipErrData(request.isSkipErrData());
        importParam.setSqlBatch(request.getSqlBatch());
        importParam.setUseSync(request.isUseSync());
        importParam.setImportVariableset(request.isImportVariableset());
        // Only a non-empty model number from the job params sets the target number; null or ""
        // leaves it unset here.
        if (modelNumber != null && !modelNumber.isEmpty()) {
            importParam.setToModelNumber(modelNumber);
        }
        return importParam;
    }
}
