package kd.epm.eb.common.cache;

import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;

/**
 * The product's caches across nodes. In this process there is one node: a broadcast is posted on
 * the product's event bus, where the listeners of each kind of cache reload what it names.
 */
public class EbCacheManager {

    private static final EbCacheManager INSTANCE = new EbCacheManager();

    public static EbCacheManager getInstance() {
        return INSTANCE;
    }

    /** Asks every node to reload the cache the event names. */
    public void broadcastCache(CacheReloadEvent event) {
        if (event != null) {
            EventBusUtil.asyncPost(event);
        }
    }
}
