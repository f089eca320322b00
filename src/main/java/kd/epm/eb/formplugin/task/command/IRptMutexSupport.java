package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Editing lock of the report a page shows: only one user edits a report at a time. The page
 * builds its mutex key ("mutexKey" in the page cache) and says whether it needs the lock; the
 * lock it holds is kept under "eb_rpt_mutexkey" and freed when the page is released.
 */
public interface IRptMutexSupport {

    String CACHE_HELD_KEY = "eb_rpt_mutexkey";
    String CACHE_LOCKED = "eb_rpt_mutexlocked";

    IFormView getView();

    IPageCache getPageCache();

    Long getModelId();

    /** The key of the report shown now, or null. */
    String getMutexKey();

    /** Whether the report shown now is edited under a lock. */
    boolean isNeedMutexLock();

    /** The report plug-in that the page holds for the report shown now (a page that embeds it), or null. */
    default AbstractReportPlugin getReportProcessPlugin() {
        return null;
    }

    default RptMutexRequestService getAppCacheMutexRequestService() {
        return new RptMutexRequestService();
    }

    /** Whether the model uses report locks at all: every model does (no parameter of the model turns them off). */
    default boolean needMutexLockFromConfig(Long modelId) {
        return modelId != null && modelId != 0L;
    }

    /**
     * Frees the lock the page held for its former report and takes the one of the report shown
     * now; when another user holds it, the page tells so and locks its editing items.
     */
    default void processMutex() {
        IPageCache cache = getPageCache();
        RptMutexRequestService service = getAppCacheMutexRequestService();
        String held = cache.get(CACHE_HELD_KEY);
        String key = getMutexKey();
        if (held != null && !held.equals(key)) {
            service.releaseMutexLock(held, true);
            cache.remove(CACHE_HELD_KEY);
        }
        if (!isNeedMutexLock() || key == null) {
            cache.remove(CACHE_LOCKED);
            return;
        }
        if (service.requestMutexLock(key)) {
            cache.put(CACHE_HELD_KEY, key);
            cache.remove(CACHE_LOCKED);
        } else {
            cache.put(CACHE_LOCKED, "true");
            getView().showTipNotification(ResManager.loadKDString("当前报表正在被其他用户编辑，只能查看。",
                    "IRptMutexSupport_0", "epm-eb-formplugin"));
            lockItem4MutexLock();
        }
    }

    /** The items of the page that edit the report: locked while another user holds its lock. */
    default String[] lockedByMutexItemKeys() {
        return new String[] {"btn_save", "btn_commit", "btn_cancelcommit", "btn_approve", "btn_recalc",
                "btn_import_data", "btn_attachement", "btn_delattachement"};
    }

    /** Disables the editing items while another user holds the report's lock. */
    default void lockItem4MutexLock() {
        if ("true".equals(getPageCache().get(CACHE_LOCKED))) {
            getView().setEnable(Boolean.FALSE, lockedByMutexItemKeys());
        }
    }
}
