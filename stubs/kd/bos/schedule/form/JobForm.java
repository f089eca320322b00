// Stand-in for the host platform: runs a job for a form. The stand-in runs its task at once, in this thread.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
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
    }
}
