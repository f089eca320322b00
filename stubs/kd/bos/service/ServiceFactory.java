// Stand-in for the host platform: the platform's own services, by name or type.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    /** The coding rule of the stand-in: the entity's number in capitals and a sequence per entity. */
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();
    private static final ICodeRuleService CODE_RULE = (entity, dataEntity, orgId) ->
            entity.toUpperCase() + "-" + String.format("%06d", SEQUENCES.computeIfAbsent(entity, e -> new AtomicLong()).incrementAndGet());
    private static final ILogService LOG = new ILogService() {
    };

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        switch (name) {
            case "ICodeRuleService":
                return CODE_RULE;
            case "ILogService":
                return LOG;
            default:
                throw new IllegalArgumentException("no service " + name);
        }
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }
}
