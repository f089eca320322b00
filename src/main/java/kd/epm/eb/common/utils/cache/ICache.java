package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

/** A shared cache of texts by key, with an optional time to live. */
public interface ICache {
    String get(String key);

    void set(String key, String value);

    void set(String key, String value, long timeout, TimeUnit unit);

    void remove(String key);
}
