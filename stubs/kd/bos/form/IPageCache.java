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
}
