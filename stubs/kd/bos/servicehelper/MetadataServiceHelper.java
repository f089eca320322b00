// Stand-in for the host platform: the entities' metadata, made from their records in the store.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
