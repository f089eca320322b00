package kd.epm.eb.formplugin.task.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;

/**
 * Takes and frees the editing lock of a report (one lock per mutex key: org, template, version,
 * data type, period and, when the template has one, the exclusive dimension member).
 */
public class RptMutexRequestService {

    static final String ENTITY_KEY = "eb_report_mutex";
    static final String OPERATION_KEY = "modify";

    /** Takes the lock of this key for the current user; true when the user holds it now. */
    public boolean requestMutexLock(String mutexKey) {
        if (mutexKey == null || mutexKey.isEmpty()) {
            return true;
        }
        try (DataMutex mutex = DataMutex.create()) {
            Boolean got = mutex.batchrequire(request(mutexKey)).get(mutexKey);
            return Boolean.TRUE.equals(got);
        }
    }

    /** Frees the lock of this key; a null key or a lock not held does nothing. */
    public void releaseMutexLock(String mutexKey, boolean force) {
        if (mutexKey == null || mutexKey.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchRelease(request(mutexKey));
        }
    }

    private static List<Map<String, Object>> request(String mutexKey) {
        Map<String, Object> request = new HashMap<>(4);
        request.put("dataObjId", mutexKey);
        request.put("entityKey", ENTITY_KEY);
        request.put("operationKey", OPERATION_KEY);
        return Collections.singletonList(request);
    }
}
