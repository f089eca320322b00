package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of upgrade and repair tasks.
 */
public class UpgradesTaskUtil {
    private static final UpgradesTaskUtil INSTANCE = new UpgradesTaskUtil();

    public static UpgradesTaskUtil getInstance() {
        return INSTANCE;
    }

    /** Drops the cached records of an entity after its table was changed by SQL. */
    public void clearDataEntityCache(String entityName) {
        new DataEntityCacheManager(BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType()).removeByDt();
    }
}
