// Stand-in for the host platform: the locks that keep two users from editing the same data.
package kd.bos.form.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mutex.DataMutex;

public final class MutexHelper {

    private MutexHelper() {
    }

    /** Frees the data lock (kd.bos.mutex.DataMutex) of this entity's data for an operation; false when none was held. */
    public static boolean release(String entity, String operation, String dataId) {
        Map<String, Object> request = new HashMap<>();
        request.put("dataObjId", dataId);
        request.put("entityKey", entity);
        request.put("operationKey", operation);
        try (DataMutex mutex = DataMutex.create()) {
            return Boolean.TRUE.equals(mutex.batchRelease(Collections.singletonList(request)).get(String.valueOf(dataId)));
        }
    }
}
