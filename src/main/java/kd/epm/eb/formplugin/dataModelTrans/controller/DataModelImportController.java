/*
 * Starts a model import from the page as a scheduled job. importModel packs the request and model
 * number into the job params, builds a realtime job run by the current user in the current
 * language under the page's app, and dispatches it with JobForm as a child of the calling page.
 * The plugin's close callback later receives the job's result under the action id set here.
 */
package kd.epm.eb.formplugin.dataModelTrans.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelImportTask;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;

/**
 * Starts a model import as a background job of the import page: the job (DataModelImportTask)
 * imports the request's file, and its result comes back to the page's close callback
 * "dataModelImportTaskAction".
 */
public final class DataModelImportController {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    private static final DataModelImportController INSTANCE = new DataModelImportController();

    private DataModelImportController() {
    }

    public static DataModelImportController getInstance() {
        return INSTANCE;
    }

    public void importModel(DataModelImportRequest request, IFormView view, IFormPlugin plugin, String modelNumber,
            String modelName) {
        Map<String, Object> params = new HashMap<>(16);
        // Serialized to Base64 under the task's key; DataModelImportTask restores it with
        // deSerializeFromBase64 and reads modelNumber from the same map.
        params.put(DataModelImportTask.REQUEST_KEY, SerializationUtils.serializeToBase64(request));
        params.put("modelNumber", modelNumber);
        params.put("modelName", modelName);
        JobInfo jobInfo = new JobInfo();
        String name = ResManager.loadResFormat("体系导入：%1", "DataModelImportController_0", "epm-eb-formplugin",
                modelNumber == null ? "" : modelNumber);
        // A fresh UUID per call, so each import dispatches a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setName(name);
        jobInfo.setCaption(name);
        jobInfo.setTaskClassname(DataModelImportTask.class.getName());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(name);
        jobFormInfo.setParentPageId(view.getPageId());
        // The plugin's close-callback handler must check for this same action id to pick up the
        // import result.
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, "dataModelImportTaskAction"));
        JobForm.dispatch(jobFormInfo, view);
    }
}
