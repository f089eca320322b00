package kd.epm.eb.common.bgmddatalock.v2;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/**
 * Data locks of a model. A business model's multidimensional lock rules (eb_datalock_rule:
 * bizmodel, with the locked members) keep locked cells from being written by its rules.
 */
public class DataLockService {
    static final String LOCK_RULE_ENTITY = "eb_datalock_rule";

    private static final DataLockService INSTANCE = new DataLockService();

    private DataLockService() {
    }

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /** Deletes the business model's lock rules; its rules are read again without them. */
    public void dropLockRule(Long bizModelId, IModelCacheHelper modelCache) {
        DeleteServiceHelper.delete(LOCK_RULE_ENTITY, new QFilter("bizmodel", "=", bizModelId).toArray());
        RuleCacheService.getInstance().clearCache(bizModelId);
    }
}
