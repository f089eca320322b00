// Stand-in for the host platform: calls to the services of other applications. The services that
// this process hosts answer as the host registers them by "service.method"; an application's own
// service is its class kd.<cloud>.<app>.business.service.<service>, or the class that the application's
// service configuration names for it (bind), whose method of that name runs.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();
    /** The classes that the applications' service configuration names for their services, by service name. */
    private static final Map<String, String> SERVICE_CLASSES = new ConcurrentHashMap<>();

    /** Names the class that implements an application's service (the configuration of the run). */
    public static void bind(String service, String className) {
        SERVICE_CLASSES.put(service, className);
    }

    public static void unbindAll() {
        SERVICE_CLASSES.clear();
    }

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
        if (SERVICES.containsKey(service + "." + method)) {
            return invokeBOSService(appId, service, method, args);
        }
        return invokeAppService(SERVICE_CLASSES.getOrDefault(service, "kd." + cloudId + "." + appId + ".business.service." + service), method, args);
    }

    /** Runs the method of this name whose parameters take the arguments, on a new instance of the service's class. */
    private static Object invokeAppService(String className, String method, Object[] args) {
        try {
            Class<?> type = Class.forName(className);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && takes(candidate.getParameterTypes(), args)) {
                    Object service = Modifier.isStatic(candidate.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                    return candidate.invoke(service, args);
                }
            }
            throw new IllegalStateException("service " + className + " has no method " + method);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(className + "." + method + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service not available here: " + className + "." + method, e);
        }
    }

    private static boolean takes(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !(parameters[i].isPrimitive() || parameters[i].isInstance(args[i]))) {
                return false;
            }
        }
        return true;
    }
}
