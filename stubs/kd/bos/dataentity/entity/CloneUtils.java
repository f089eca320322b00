// Stand-in for the host platform: copies data entities with their entries and references.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** Every value of the stand-in is a stored one: onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A copy of a data entity (or of a collection of them); the entries are copied, references shared. */
    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), rows.getParent());
            for (DynamicObject row : rows) {
                copy.add((DynamicObject) clone(row));
            }
            return copy;
        }
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copy.beginInit();
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (value instanceof LocaleString) {
                copy.set(field.getKey(), LocaleString.fromMap((LocaleString) value));
            } else {
                copy.set(field.getKey(), value);
            }
        }
        if (clearPrimaryKeyValue && copy.containsProperty("id")) {
            copy.set("id", null);
        }
        copy.endInit();
        return copy;
    }
}
