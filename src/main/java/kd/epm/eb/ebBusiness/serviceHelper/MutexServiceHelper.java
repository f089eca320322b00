package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;

/**
 * Runs work while holding a data lock, so that the same work cannot run twice at once.
 */
public class MutexServiceHelper {
    private MutexServiceHelper() {
    }

    /**
     * Takes the lock (data id, entity, operation), runs the work and releases the lock. When the
     * lock is held by someone else the work does not run: an error is raised if asked, else
     * nothing happens.
     */
    public static void requestMutex(String dataObjId, String entityKey, String operationKey, boolean throwWhenLocked, Runnable work) {
        Map<String, Object> request = new HashMap<>(4);
        request.put("dataObjId", dataObjId);
        request.put("entityKey", entityKey);
        request.put("operationKey", operationKey);
        request.put("groupId", "default_netctrl");
        List<Map<String, Object>> requests = new ArrayList<>(1);
        requests.add(request);
        try (DataMutex mutex = DataMutex.create()) {
            boolean got = Boolean.TRUE.equals(mutex.batchrequire(requests).get(dataObjId));
            if (!got) {
                if (throwWhenLocked) {
                    throw new KDBizException(ResManager.loadKDString("数据正在被其他用户处理，请稍后再试。", "MutexServiceHelper_0", "epm-eb-business"));
                }
                return;
            }
            try {
                work.run();
            } finally {
                mutex.batchRelease(requests);
            }
        }
    }
}
