// Stand-in for the host platform: calls to the services of other applications. Only the services that
// this process hosts answer; the host registers them by "service.method".
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    public static void register(String service, String method, Function<Object[], Object> handler) {
        SERVICES.put(service + "." + method, handler);
    }

    public static Object invokeBOSService(String appId, String service, String method, Object... args) {
        Function<Object[], Object> handler = SERVICES.get(service + "." + method);
        if (handler == null) {
            throw new IllegalStateException("service not available here: " + appId + "/" + service + "." + method);
        }
        return handler.apply(args);
    }

    public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
        return invokeBOSService(appId, service, method, args);
    }
}
