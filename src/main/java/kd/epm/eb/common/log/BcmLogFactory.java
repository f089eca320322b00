/*
 * Each call builds a new WatchLogger for the given class, which writes only when enabled.
 */
package kd.epm.eb.common.log;

/** Makes the product's watch loggers. */
public final class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(boolean enabled, Class<?> type) {
        return new WatchLogger(enabled, type);
    }
}
