// Stand-in for the host platform: loads data entities from the in-memory store (the "cache" loads too).
package kd.bos.servicehelper;

import kd.bos.launcher.Launcher;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.MainEntityType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** A new data entity of the entity; its type has the text fields of base data, "number" and "name" (multi-language), and the entity's fields ("fields"). */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        TextProp number = new TextProp();
        number.setName("number");
        type.registerProperty(number);
        MuliLangTextProp name = new MuliLangTextProp();
        name.setName("name");
        type.registerProperty(name);
        Launcher.typeEntity(entityName, type);
        if (Launcher.table(entityName) != null) {
            // the entity's table, as its metadata names it, and the table of its multi-language texts ("_l")
            type.setAlias(Launcher.table(entityName));
            DynamicObjectType texts = new DynamicObjectType(entityName + "_l");
            texts.setAlias(type.getAlias() + "_l");
            type.registerProperty(new DynamicLocaleProperty("multilanguagetext", texts));
        }
        return new DynamicObject(type);
    }

    /** The data entities of the entity that meet every filter (all their values; the stand-in ignores selectFields). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        // a reference held by id is read with its record's fields, as the host joins them
        List<Map<String, Object>> found = DataStore.sort(DataStore.find(entityName, r -> true).stream().map(r -> DataStore.joined(entityName, r))
                .filter(r -> QueryServiceHelper.matchesAny(r, filters)).collect(Collectors.toList()), orderBy);
        int count = top < 0 ? found.size() : Math.min(top, found.size());
        DynamicObject[] objects = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            objects[i] = DataStore.toObject(entityName, found.get(i));
        }
        return objects;
    }

    /** The data entities of the type with these ids, in the order of the ids (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return byIds(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<String, Object> record = DataStore.byId(entityName, pk);
        return record == null ? null : DataStore.toObject(entityName, record);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /** The data entities that meet every filter, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    /** The same, in this order ("f desc, g"). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject object : load(entityName, selectFields, filters, orderBy)) {
            byId.put(object.getPkValue(), object);
        }
        return byId;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byIds(pks, entityName);
    }

    private static Map<Object, DynamicObject> byIds(Object[] pks, String entityName) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject object = loadSingle(pk, entityName);
            if (object != null) {
                byId.put(object.getPkValue(), object);
            }
        }
        return byId;
    }

    /** Drops the cached data of the entity (the stand-in caches nothing: loads read the store). */
    public static void removeCache(MainEntityType type) {
    }
}
