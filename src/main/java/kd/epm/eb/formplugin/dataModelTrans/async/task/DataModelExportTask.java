/*
 * Runs one scheduled data-model export: it decodes a Base64-serialized export request from the
 * task parameters, picks an export routine, and reports the outcome both as custom task data and
 * as a transport log update. A single export parameter goes to dataModelExport or
 * dataModelExportV2, chosen by a global parameter's default value. Several parameters go to
 * exportMainSubModel with the whole request. The export service is built with this task, and
 * feedBackExportProgress reads the log id stored in execute. So that id must be set before the
 * export starts.
 */
package kd.epm.eb.formplugin.dataModelTrans.async.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(DataModelExportTask.class);

    /**
     * Set in execute just before exporting; feedBackExportProgress reads it, so a progress call
     * made before that point passes null to the log controller.
     */
    private Long transportLogId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(16);
        // A missing parameter map or request ends the task at 100% without feeding back any custom
        // data or touching the transport log.
        if (map == null) {
            feedbackProgress(100);
            return;
        }
        Object dataModelExportRequestObj = map.get("dataModelExportRequest");
        if (dataModelExportRequestObj == null) {
            feedbackProgress(100);
            return;
        }
        String errorMessage = "";
        try {
            DataModelExportRequest dataModelExportRequest = (DataModelExportRequest)
                    SerializationUtils.deSerializeFromBase64(dataModelExportRequestObj.toString());
            List<DataModelExportParam> dataModelExportParamList = dataModelExportRequest.getDataModelExportParamList();
            if (CollectionUtils.isEmpty(dataModelExportParamList)) {
                feedbackProgress(100);
                return;
            }
            if (CollectionUtils.isEmpty(dataModelExportParamList)) {
                return;
            }
            DataModelExportMain dataModelExportMain = new DataModelExportMain(this);
            //初始化进度条
            feedbackProgress(0, ResManager.loadKDString("正在进行体系导出",
                    "DataModelExportTask_04", "epm-eb-formplugin"), null);
            // Assigned only after deserialization succeeds; a failure before this line reaches the
            // catch block with the id still unset.
            transportLogId = dataModelExportRequest.getTransportLogId();
            // 导出结果中包含下载地址链接
            DataModelImportResult result;
            if (dataModelExportParamList.size() == 1) {
                boolean dmexportpreversion = false;
                // The flag comes from the default value of field dmexportpreversion on
                // eb_global_param; any exception is logged and leaves it false, which selects
                // dataModelExportV2.
                try {
                    dmexportpreversion = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                            "dmexportpreversion", () -> false);
                } catch (Exception ignore) {
                    log.warn(ignore);
                }
                if (dmexportpreversion) {
                    result = dataModelExportMain.dataModelExport(dataModelExportParamList.get(0));
                } else {
                    result = dataModelExportMain.dataModelExportV2(dataModelExportParamList.get(0));
                }

            } else {
                result = dataModelExportMain.exportMainSubModel(dataModelExportRequest);
            }


            // A null result is raised as a KDBizException so the catch block returns this text
            // unchanged as the error message.
            if (result == null) {
                throw new KDBizException(ResManager.loadKDString("下载体系的url为空。",
                        "DataModelExportTask_01", "epm-eb-formplugin"));
            }
            // Success returns the Base64-serialized result and marks the log with status "1", the
            // result's output file URL and progress 100.
            returnData.put("exportResult", SerializationUtils.serializeToBase64(result));
            returnData.put("status", "success");
            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),
                    "1", null, result.getOutFileUrl(), 100);
            feedbackProgress(100);
            Thread.sleep(0L);
        } catch (Exception e) {
            DataModelUtil.doLog("export exception.", log);
            String message = e.getMessage();
            // Message choice: a KDBizException's own text is shown; a RuntimeException whose
            // message mentions java.lang.InterruptedException gets the timeout text; anything else
            // gets the generic text.
            if (e instanceof KDBizException) {
                errorMessage = e.getMessage();
            } else if (e instanceof RuntimeException && StringUtils.isNotEmpty(message) && message.contains("java.lang.InterruptedException")) {
                errorMessage = ResManager.loadKDString("体系导出超时，请减少体系个数或者稍后重试。",
                        "DataModelExportTask_02", "epm-eb-formplugin");
            } else {
                errorMessage = ResManager.loadKDString("体系导出发生异常，请联系管理员查看日志。",
                        "DataModelExportTask_03", "epm-eb-formplugin");
            }
            returnData.put("status", "failed");
            returnData.put("exportResult", errorMessage);
            // Failure marks the log with status "0", the chosen message and progress -1.
            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId),
                    "0", errorMessage, null, -1);
            DataModelUtil.doLog("export exception.", log);
            log.error(e);
        }
        // Reached after both success and failure, but not after the early returns above.
        feedbackCustomdata(returnData);
    }

    /**
     * Keeps the scheduler's progress and the transport log's progress in step for the same value.
     */
    public void feedBackExportProgress(int progress) {
        this.feedbackProgress(progress);
        DataModelTransportLogController.getInstance().updateProgress(transportLogId, progress);
    }

    /**
     * Exposes the scheduler's protected stop flag so code holding this task can check for
     * cancellation.
     */
    public boolean isTaskStop() {
        return this.isStop();
    }


}
