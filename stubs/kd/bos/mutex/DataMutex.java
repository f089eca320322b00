// Stand-in for the host platform: locks on data (entity, object id, operation), held in this process.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /**
     * Takes each lock, a map of "dataObjId", "entityKey", "operationKey" (and "groupId"); answers by
     * data id whether it was got (the holder may take it again).
     */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        String user = RequestContext.get().getUserId();
        for (Map<String, Object> request : requests) {
            String holder = HELD.putIfAbsent(key(request), user);
            result.put(String.valueOf(request.get("dataObjId")), holder == null || holder.equals(user));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            result.put(String.valueOf(request.get("dataObjId")), HELD.remove(key(request)) != null);
        }
        return result;
    }

    /** Who holds the lock: {"userid": ...}, or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        for (Map.Entry<String, String> entry : HELD.entrySet()) {
            if (entry.getKey().startsWith(entityKey + "/" + dataObjId + "/")) {
                Map<String, String> info = new HashMap<>();
                info.put("userid", entry.getValue());
                return info;
            }
        }
        return null;
    }

    private static String key(Map<String, Object> request) {
        return request.get("entityKey") + "/" + request.get("dataObjId") + "/" + request.get("operationKey");
    }

    @Override
    public void close() {
    }
}
