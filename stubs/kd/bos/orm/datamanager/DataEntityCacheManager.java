// Stand-in for the host platform: the cache of an entity's loaded data. The stand-in loads from the
// store each time and keeps no such cache, so there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByPrimaryKey(Object... pks) {
    }

    public void removeByDt() {
    }
}
