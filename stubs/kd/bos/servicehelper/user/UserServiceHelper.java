// Stand-in for the host platform: the users, from the store (entity "bos_user").
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.launcher.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The users with these ids, each as its record. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> user = DataStore.byId("bos_user", id);
            if (user != null) {
                users.add(new LinkedHashMap<>(user));
            }
        }
        return users;
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        return get(userIds);
    }

    /** The users' picture paths (their records' "picturefield"; empty if none). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            Map<String, Object> user = DataStore.byId("bos_user", id);
            Object path = user == null ? null : user.get("picturefield");
            paths.put(id, path == null ? "" : path.toString());
        }
        return paths;
    }
}
