// Stand-in for the host platform: runs a job for a form. The stand-in runs its task at once, in this
// thread; then the job's form closes, and its close callback gets {"taskinfo": {"data": custom data}}
// (each level as JSON text).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String className = jobFormInfo.getJobInfo().getTaskClassname();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("task " + className + ": " + e, e);
        }
        task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        if (jobFormInfo.getCloseCallBack() != null && view instanceof AbstractFormView) {
            Map<String, Object> taskInfo = new HashMap<>();
            taskInfo.put("data", JSON.toJSONString(task.customData()));
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ((AbstractFormView) view).closedCallBack(jobFormInfo.getCloseCallBack(), returnData);
        }
    }
}
