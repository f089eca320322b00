// Stand-in for the host platform: a data entity, its values kept by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value of a property; "a.b" reads property b of the data entity in a. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = values.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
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

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
