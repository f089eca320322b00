// Stand-in for the host platform: the platform's own services, by name or type.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;

public final class ServiceFactory {
    /** The coding rule of the stand-in: the entity's number in capitals and a sequence per entity. */
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();
    private static final ICodeRuleService CODE_RULE = new ICodeRuleService() {
        @Override
        public String getNumber(String entity, DynamicObject dataEntity, String orgId) {
            return format(entity, SEQUENCES.computeIfAbsent(entity, e -> new AtomicLong()).incrementAndGet());
        }

        @Override
        public String readNumber(String entity, DynamicObject dataEntity, String orgId) {
            return format(entity, SEQUENCES.computeIfAbsent(entity, e -> new AtomicLong()).get() + 1);
        }

        private String format(String entity, long sequence) {
            return entity.toUpperCase() + "-" + String.format("%06d", sequence);
        }
    };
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
