package kd.epm.eb.common.dao.variable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The variables of each model (eb_variable), read from the store once and kept until cleared. */
public final class VariableCacheService {

    private static final VariableCacheService INSTANCE = new VariableCacheService();

    private final Map<Long, List<DynamicObject>> cache = new ConcurrentHashMap<>();

    private VariableCacheService() {
    }

    public static VariableCacheService getInstance() {
        return INSTANCE;
    }

    /** The model's variables. */
    List<DynamicObject> getVariables(Long modelId) {
        return cache.computeIfAbsent(modelId, id -> QueryServiceHelper.query("eb_variable", "id,number,name,type,value",
                new QFilter("model", "=", id).toArray()));
    }

    /** Forgets the model's variables, so the next read takes them from the store. */
    public void clearCache(Long modelId) {
        if (modelId != null) {
            cache.remove(modelId);
        }
    }
}
