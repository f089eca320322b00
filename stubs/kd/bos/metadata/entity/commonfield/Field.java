// Stand-in for the host platform: the metadata of a field of an entity.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class Field {
    private String id;
    private String key;
    private EntityMetadata entityMetadata;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
