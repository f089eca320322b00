// Stand-in for the host platform: the metadata of a field of an entity; T is the type of the
// property the field becomes at run time.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityMetadata;

public class Field<T> {
    private String id;
    private String key;
    private EntityMetadata entityMetadata;
    private boolean mustInput;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
