package kd.epm.eb.spread.template;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/** Edit locks on templates: one user at a time edits a template of a model (kept in process). */
public class TemplateMutexServiceHelper {

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    private static String key(Long templateId, Long modelId) {
        return modelId + ":" + templateId;
    }

    private static long currentUser() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? 0L : ctx.getCurrUserId();
    }

    /** Locks the template for the current user; false when another user holds it. */
    public static boolean lock(Long templateId, Long modelId) {
        long user = currentUser();
        Long holder = LOCKS.putIfAbsent(key(templateId, modelId), user);
        return holder == null || holder == user;
    }

    /** Releases the current user's lock on the template. */
    public static void unlock(Long templateId, Long modelId) {
        LOCKS.remove(key(templateId, modelId), currentUser());
    }

    /** Refuses (KDBizException) when the template is open for editing (locked by anyone). */
    public static void checkIsLock(Long templateId, Long modelId) {
        if (LOCKS.containsKey(key(templateId, modelId))) {
            throw new KDBizException(ResManager.loadKDString("模板正在被编辑，请稍后再试。", "TemplateMutexServiceHelper_0", "epm-eb-spread"));
        }
    }

    /** Refuses (KDBizException) when another user than the current one is editing the template. */
    public static void checkOtherIsLock(long templateId, long modelId) {
        Long holder = LOCKS.get(key(templateId, modelId));
        if (holder != null && holder != currentUser()) {
            throw new KDBizException(ResManager.loadKDString("模板正在被其他用户编辑，请稍后再试。", "TemplateMutexServiceHelper_1", "epm-eb-spread"));
        }
    }
}
