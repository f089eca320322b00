package kd.epm.eb.common.dao.variable;

/**
 * The cache of each model's variables that the pages changing variables clear. The variables are
 * read from the store (eb_periodvariable) each time; no process keeps them, so a clear has nothing to drop.
 */
public final class VariableCacheService {

    private static final VariableCacheService INSTANCE = new VariableCacheService();

    private VariableCacheService() {
    }

    public static VariableCacheService getInstance() {
        return INSTANCE;
    }

    /** Forgets the model's variables, so the next read takes them from the store. */
    public void clearCache(Long modelId) {
    }
}
