package kd.epm.eb.common.dao.variable;

public class VariableCacheService {

    private static final VariableCacheService INSTANCE = new VariableCacheService();

    private VariableCacheService() {
    }

    public static VariableCacheService getInstance() {
        return INSTANCE;
    }


}
