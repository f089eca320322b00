// Stand-in for the host platform: the base of a background task. The host calls execute with the
// request context and the job's parameters; the task reports its progress and results back.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    protected String taskId = UUID.randomUUID().toString();
    private final List<String> feedback = new ArrayList<>();
    private volatile boolean stopped;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int progress) {
        feedback.add("progress: " + progress);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        feedback.add("progress: " + progress + (desc == null ? "" : " " + desc) + (customData == null ? "" : " " + customData));
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        feedback.add("data: " + customData);
        this.customData = customData;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    public MessageHandler getMessageHandle() {
        return null;
    }

    /** The launcher's hook: the custom data the task reported last (its result), or null. */
    public Map<String, Object> customData() {
        return customData;
    }

    /** The launcher's hook: what the task reported, in order. */
    public List<String> feedback() {
        return feedback;
    }
}
