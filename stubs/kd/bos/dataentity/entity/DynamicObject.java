// Stand-in for the host platform: a data entity, its values kept by property name. A referenced
// record is a DynamicObject, an entry a DynamicObjectCollection. Its type learns a property for each
// name that is given a value.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private boolean initializing;
    /** The row's number in its form's entry, as the host keeps it: read as "seq" while the row sets none. */
    private Integer entrySeq;

    public DynamicObject() {
        this((DynamicObjectType) null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A data entity of the type with this primary key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
        propertyOf("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(keyOf(name)) || type != null && type.getProperty(name) != null;
    }

    /** The name a property's value is kept under: property names are not case-sensitive ("adjEntity" is "adjentity"). */
    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            return property.getName();
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Starts setting values as a load does: they are not marked as changed. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** The value of a property; "a.b" reads property b of the data entity in a, "a_id" its id ("a.id" too where a holds a bare id). */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = values.get(keyOf(name.substring(0, dot)));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1))
                    : "id".equals(name.substring(dot + 1)) ? head : null;
        }
        if (name.endsWith("_id") && !values.containsKey(name)
                && values.get(keyOf(name.substring(0, name.length() - 3))) instanceof DynamicObject) {
            // a reference's id property: "model_id" is the id of the record in "model"
            return ((DynamicObject) values.get(keyOf(name.substring(0, name.length() - 3)))).getPkValue();
        }
        Object value = values.get(keyOf(name));
        return value == null && entrySeq != null && "seq".equals(name) ? entrySeq : value;
    }

    /** The host's hook: numbers the row in its form's entry. */
    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public void set(String name, Object value) {
        name = name.indexOf('.') > 0 ? name : keyOf(name);
        DynamicProperty property = propertyOf(name, value);
        if (property != null && property.getPropertyType() == Integer.class && value instanceof String) {
            // an integer field holds the number of a text it is given
            String text = ((String) value).trim();
            value = text.isEmpty() ? null : Integer.valueOf(text);
        }
        if (property != null && property.getPropertyType() == String.class && value instanceof Enum) {
            // a text field (a combo's too) holds the name of an enum value it is given
            value = ((Enum<?>) value).name();
        }
        values.put(name, value);
        if ("fbasedataid".equals(name) && value instanceof DynamicObject) {
            // A row of a multi-select of base data: its record and the record's id go together.
            set("fbasedataid_id", ((DynamicObject) value).getPkValue());
        }
        if (values.containsKey(keyOf(name + "_id"))) {
            // a reference and its stored id are one value: the id follows the reference
            values.put(keyOf(name + "_id"), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        if (!initializing && property != null) {
            state.setBizChanged(property.getOrdinal(), true);
        }
        DynamicProperty reference = name.endsWith("_id") && type != null ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (reference != null) {
            reference.refIdSet(this, value);
        }
    }

    /** The type's property of the name, added to the type when it has none. */
    private DynamicProperty propertyOf(String name, Object value) {
        if (type == null || name.indexOf('.') > 0) {
            return null;
        }
        DynamicProperty property = type.getProperty(name);
        return property != null ? property : type.registerProperty(DynamicObjectType.propertyFor(name, value, type));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** A date; a number is taken for milliseconds, a text for "yyyy-MM-dd" with or without " HH:mm:ss". */
    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value instanceof String ? null : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The texts of a multi-language property; a plain text becomes the text of the current language. */
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value != null) {
            text.setLocaleValue(value.toString());
        }
        if (name.indexOf('.') < 0) {
            values.put(name, text);
        }
        return text;
    }

    /** The rows of an entry; an entry that has none yet gets an empty one. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            DynamicObjectType itemType = null;
            if (type != null) {
                DynamicProperty property = type.getProperty(name);
                if (!(property instanceof DynamicCollectionProperty)) {
                    property = type.registerProperty(DynamicObjectType.propertyFor(name, new DynamicObjectCollection(), type));
                }
                itemType = ((DynamicCollectionProperty) property).getItemType();
            }
            value = new DynamicObjectCollection(itemType == null ? new DynamicObjectType(name) : itemType, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * The values by name, read-only, for copies, serializers (JSON shows a data entity as its values)
     * and the launcher's data store.
     */
    @JsonValue
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
