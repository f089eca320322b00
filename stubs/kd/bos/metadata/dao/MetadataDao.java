// Stand-in for the host platform: reads the runtime metadata of forms and entities. This process has
// no designer's metadata: a form's id is its number, a form edits the entity of the same number, and
// both start with no layout, fields or operations.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata();
    }
}
