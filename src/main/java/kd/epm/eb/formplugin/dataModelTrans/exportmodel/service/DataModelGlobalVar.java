package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;

/**
 * The rows already queried during a single-threaded export, per table and query key, so that one
 * table and key are queried only once; cleared when the export ends.
 */
public final class DataModelGlobalVar {
    private static final Map<String, Map<String, JSONArray>> JSON_ARRAYS = new ConcurrentHashMap<>(16);

    private DataModelGlobalVar() {
    }

    public static JSONArray getJsonArray(String tableName, String cacheKey) {
        Map<String, JSONArray> keyJson = JSON_ARRAYS.get(tableName);
        return keyJson == null ? null : keyJson.get(cacheKey);
    }

    public static void setJsonArray(String tableName, String cacheKey, JSONArray jsonArray) {
        JSON_ARRAYS.computeIfAbsent(tableName, k -> new ConcurrentHashMap<>(16)).put(cacheKey, jsonArray);
    }

    public static void clear() {
        JSON_ARRAYS.clear();
    }
}
