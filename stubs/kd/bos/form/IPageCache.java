// Stand-in for the host platform: the cache of one open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    void removeBigObject(String key);

    Map<String, String> getAll();

    /** A large value: kept like any other in this process. */
    default void putBigObject(String key, String value) {
        put(key, value);
    }

    default String getBigObject(String key) {
        return get(key);
    }

    /** Writes the page's changes through: nothing to do in this process. */
    default void saveChanges() {
    }
}
