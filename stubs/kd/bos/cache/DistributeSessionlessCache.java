// Stand-in for the host platform: a shared cache of strings, maps and lists by key.
package kd.bos.cache;

import java.util.Map;

public interface DistributeSessionlessCache {
    String get(String key);

    Map<String, String> getAll(String key);

    String[] getList(String key);
}
