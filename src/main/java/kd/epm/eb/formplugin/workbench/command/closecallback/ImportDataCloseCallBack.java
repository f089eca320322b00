/*
 * Handles two dialog closes around report data import, chosen by the command name. For
 * "importData", the upload dialog has closed, and its file URL and custom params are turned into a
 * background job. That job's own close is routed to the parent plugin with the action id
 * "importDataCloseCallBack". Any other command treats the close as the end of the job: it unpacks
 * the job result and shows a success or error notification. It also registers and downloads an
 * error file when one is listed, then refreshes the list. Both paths do nothing when the close
 * returns null.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>报表导入数据页面关闭后的回调操作。</p>
 */
public class ImportDataCloseCallBack extends AbstractReportCommand {
    public ImportDataCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        if("importData".equals(getCmd())){
            //上传文件处理
            handleImportCloseCallBack(param);
        }else{
            endImportDataCloseCallBack(param);
        }
        return Collections.emptyMap();
    }

    /**
     * @Description: 导入结果处理
     */
    private void endImportDataCloseCallBack(CommandParam param) {
        Object returnData = getClosedCallBackEvent().getReturnData();
        if (returnData == null) {
            return;
        }
        // The return data is cast straight to a map, so this path expects a map here, not the
        // string other callbacks receive.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (MapUtils.isNotEmpty(returnMap)) {
            // Task info arrives as a JSON string under "taskinfo", and its "data" entry is itself
            // a JSON string, so two parses are needed.
            Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (null == taskInfo || taskInfo.size() <= 0 || !taskInfo.containsKey("data") || taskInfo.get("data") == null) {
                return;
            }
            Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
            // A "status" key in the data closes the view at once, with no notification and no list
            // refresh.
            if (data.containsKey("status")) {
                getFormView().close();
                return;
            }
            boolean success = (Boolean) data.get("success");
            // On success the "errorMessage" entry carries informational text shown for 10000 ms,
            // with the localized default used when it is blank; success and failure both end with
            // the list refresh below.
            if (success) {
                Object infoMsg = data.get("errorMessage");
                if (Objects.nonNull(infoMsg) && StringUtils.isNotBlank(infoMsg.toString())) {
                    getFormView().showSuccessNotification(infoMsg.toString(), 10000);
                } else {
                    getFormView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "ReportPreparationListPlugin_excel_01", "epm-eb-formplugin",
                            new Object[0]));
                }
            } else {
                String errorMessage = (String) data.get("errorMessage");
                String errorFileId = (String) data.get("errorFileId");
                // 提示框添加下载链接
                if (StringUtils.isNotEmpty(errorFileId)) {
                    // The error file id names a record in eb_exportfilelist; only a record with a
                    // non-empty url leads to a download.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                    if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                        String entityNum = "bgm_workbench_main";
                        // The url is registered through addTempFileCheck before the client is told
                        // to download it.
                        ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), entityNum, ApplicationTypeEnum.BGM.getAppnum(),10000);
                        getFormView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
                        // Each download raises the record's count by one and stores the message
                        // cut to 2000 characters, so a 2500-character message keeps characters 0
                        // to 1999; the record is then saved.
                        int download = dynamicObject.getInt("downloadcount") + 1;
                        dynamicObject.set("downloadcount", download);
                        dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }
                // An empty message falls back to the localized "导入失败" text.
                getFormView().showErrorNotification(StringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1", "epm-eb-formplugin", new Object[0]) : errorMessage);
            }
            //刷新列表
            doRefreshOperation();
        }
    }

    /**
     * <p>上传完成之后的后续处理。</p>
     */
    private void handleImportCloseCallBack(CommandParam param) {
        Object backData = getClosedCallBackEvent().getReturnData();
        if (backData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) backData;
        // A job is dispatched only when both "fileUrl" and "customParams" are returned; otherwise
        // the close is ignored.
        if (returnMap.containsKey("fileUrl")&&returnMap.containsKey("customParams")) {
            JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance()
                    .getJobFormInfo(returnMap,getFormView(),param.getModelId());
            // The close callback is bound to the parent plugin, not this command, so the job's
            // result arrives through the parent plugin's close handling.
            CloseCallBack closeCallBack = new CloseCallBack(getParentPlugin(),"importDataCloseCallBack");
            jobFormInfo.setCloseCallBack(closeCallBack);
            JobForm.dispatch(jobFormInfo,getFormView());
        }
    }
}
