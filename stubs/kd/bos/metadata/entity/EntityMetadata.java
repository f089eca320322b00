// Stand-in for the host platform: an entity's metadata: its main entity and its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final MainEntity rootEntity = new MainEntity();
    private final List<Field> items = new ArrayList<>();

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    public List<Field> getItems() {
        return items;
    }
}
