package kd.epm.eb.business.dispatchtask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dispatchtask.context.BaseTaskDispatchContext;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Starts the dispatch jobs of the task pages (dispatch, cancel, decompose dispatch and its cancel)
 * as background jobs of TaskDispatchJob, and reads back their result when the job's form closes.
 */
public class DispatchTaskHelper {
    /** The job parameter that holds the context (serialized). */
    static final String CONTEXT = "context";
    /** What the job gives back: whether it did its work, else the message of its failure. */
    static final String SUCCESS = "success";
    static final String ERROR_MSG = "errorMsg";

    private DispatchTaskHelper() {
    }

    /**
     * A context of the class for the task (a sub task, eb_task, or a task package): the package's
     * model, business model, organisation view, year, version and data type, and the current user.
     */
    public static <T extends BaseTaskDispatchContext> T getTaskDispatchContext(Long taskId, Class<T> contextClass) {
        T context;
        try {
            context = contextClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(contextClass.getName(), e);
        }
        String fields = "id,model,bizmodel,orgview,year,version,datatype";
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", fields, new QFilter("id", "=", taskId).toArray());
        if (taskList == null) {
            DynamicObject task = QueryServiceHelper.queryOne("eb_task", "tasklist", new QFilter("id", "=", taskId).toArray());
            taskList = task == null ? null : QueryServiceHelper.queryOne("eb_tasklist", fields,
                    new QFilter("id", "=", task.getLong("tasklist")).toArray());
        }
        if (taskList == null) {
            throw new KDBizException(ResManager.loadKDString("当前选中任务不存在。", "DispatchTaskHelper_0", "epm-eb-business"));
        }
        context.setTaskListId(taskList.getLong("id"));
        context.setModelId(taskList.getLong("model"));
        context.setBizModelId(taskList.getLong("bizmodel"));
        context.setOrgViewId(taskList.getLong("orgview"));
        context.setYearId(taskList.getLong("year"));
        context.setVersionId(taskList.getLong("version"));
        context.setDataTypeId(taskList.getLong("datatype"));
        context.setUserId(UserUtils.getUserId());
        return context;
    }

    /** The job that does the context's work, shown under the caption; its form's close goes to the callback. */
    public static JobFormInfo getJobFormInfo(String caption, BaseTaskDispatchContext context, CloseCallBack closeCallBack) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(CONTEXT, SerializationUtils.serializeToBase64(context));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(caption);
        jobInfo.setCaption(caption);
        jobInfo.setAppId("eb");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(TaskDispatchJob.class.getName());
        jobInfo.setRunByUserId(context.getUserId() == null ? 0L : context.getUserId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * When the job's form closes: after the job did its work, runs afterSuccess; after it failed,
     * shows its message. A form closed before the job ended gives back nothing, and nothing is done.
     */
    @SuppressWarnings("unchecked")
    public static void asynTaskCallBack(ClosedCallBackEvent event, Runnable afterSuccess, IFormView view) {
        if (!(event.getReturnData() instanceof Map)) {
            return;
        }
        Object taskInfoJson = ((Map<String, Object>) event.getReturnData()).get("taskinfo");
        Map<String, Object> taskInfo = taskInfoJson == null ? null : SerializationUtils.fromJsonString((String) taskInfoJson, HashMap.class);
        if (taskInfo == null || !(taskInfo.get("data") instanceof String)) {
            return;
        }
        Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
        if (data != null && Boolean.TRUE.equals(data.get(SUCCESS))) {
            afterSuccess.run();
        } else if (data != null && data.get(ERROR_MSG) != null) {
            view.showErrorNotification(String.valueOf(data.get(ERROR_MSG)));
        }
    }
}
