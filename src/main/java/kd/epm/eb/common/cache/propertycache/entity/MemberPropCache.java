/*
 * Loads a model's custom properties, their values, the dimension numbers of those properties, and
 * which members hold each value, all in the constructor; after that, every lookup reads only these
 * maps. Lookups that return members also go to the model cache for the dimension and resolve the
 * stored member ids there, dropping ids the dimension or view does not know. Nothing is reloaded
 * after construction, so fresh data needs a new instance. Lookups by dimension number compare it
 * with the numbers loaded from epm_dimension; the static helpers take a null cache or value and
 * return empty or null.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom properties of a model's dimensions and their values, and which members hold which
 * value, loaded from the data store: eb_customproperty (model, dimension, number, name, dseq, type),
 * eb_custompropertyvalue (property, number, name, longnumber, dseq), and the members' values in
 * t_eb_memberpropertyvalue (fid the member, fpropertyvalueid the value). A value's long number is
 * "property!value".
 */
public class MemberPropCache {
    /**
     * Used both for the queries and to get the model cache when members are resolved.
     */
    private final Long modelId;
    /** dimension id to property value id to member ids */
    private final Map<Long, Map<Long, Set<Long>>> membersByValue = new HashMap<>();
    /**
     * Filled in dseq order, so each scan below meets properties in that order.
     */
    private final Map<Long, CustomProperty> properties = new LinkedHashMap<>();
    /**
     * Filled in dseq order; each value points to its property object taken from the properties
     * map.
     */
    private final Map<Long, CustomPropertyValue> values = new LinkedHashMap<>();
    /** dimension id to number */
    private final Map<Long, String> dimNumbers = new HashMap<>();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension,dseq,type",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            // The same id is used as the map key and as the property's id.
            properties.put(row.getLong("id"), new CustomProperty(row.getLong("id"), row.getString("number"),
                    row.getString("name"), row.getLong("dimension"), row.getInt("dseq"), row.getString("type")));
        }
        // With no properties there are no values and no dimensions to load, so both queries are
        // skipped.
        if (!properties.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue",
                    "id,number,name,longnumber,dseq,property", new QFilter("property", "in", properties.keySet()).toArray(), "dseq")) {
                // Only values of loaded properties are queried, so the property is found.
                CustomProperty prop = properties.get(row.getLong("property"));
                String longNumber = row.getString("longnumber");
                // A value stored without a long number gets one made from the numbers, e.g.
                // property "P" and value "V" give "P!V".
                if (longNumber == null || longNumber.isEmpty()) {
                    longNumber = prop.getNumber() + "!" + row.getString("number");
                }
                values.put(row.getLong("id"), new CustomPropertyValue(row.getLong("id"), row.getString("number"),
                        row.getString("name"), longNumber, prop, row.getInt("dseq")));
            }
            // Several properties may share a dimension; the set asks for each dimension once.
            Set<Long> dimIds = new LinkedHashSet<>();
            properties.values().forEach(p -> dimIds.add(p.getDimId()));
            for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number",
                    new QFilter("id", "in", dimIds).toArray())) {
                dimNumbers.put(row.getLong("id"), row.getString("number"));
            }
        }
        for (Map<String, Object> row : CustomPropertyUtils.queryPropertyValueHolders(values.keySet())) {
            // Each holder row names a member (fid) and a value; the member is filed under the
            // value's dimension and then under the value's id.
            CustomPropertyValue value = values.get((Long) row.get("fpropertyvalueid"));
            membersByValue.computeIfAbsent(value.getProp().getDimId(), k -> new HashMap<>())
                    .computeIfAbsent(value.getId(), k -> new LinkedHashSet<>())
                    .add((Long) row.get("fid"));
        }
    }

    /** The members of the dimension's view that have the property value. */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propertyValueId) {
        // Stays empty when the dimension is not in the model cache or no member holds the value.
        List<Member> members = new ArrayList<>();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cache.getDimension(dimensionId);
        Map<Long, Set<Long>> values = membersByValue.get(dimensionId);
        Set<Long> ids = values == null ? null : values.get(propertyValueId);
        if (dimension != null && ids != null) {
            for (Long id : ids) {
                // Ids with no member in the given view are skipped.
                Member m = dimension.getMember(viewId, id);
                if (m != null) {
                    members.add(m);
                }
            }
        }
        return members;
    }

    public CustomProperty getProperty(Long propertyId) {
        return properties.get(propertyId);
    }

    /** The dimension's property of the number. */
    public CustomProperty getProperty(String dimNumber, String propNumber) {
        // The first match in dseq order wins.
        for (CustomProperty prop : properties.values()) {
            if (prop.getNumber().equals(propNumber) && sameDim(prop, dimNumber)) {
                return prop;
            }
        }
        return null;
    }

    /** The properties of the dimension of the number. */
    public List<CustomProperty> getPropertiesByDim(String dimNumber) {
        List<CustomProperty> list = new ArrayList<>();
        for (CustomProperty prop : properties.values()) {
            // Unlike sameDim, a null dimension number matches no property here.
            if (dimNumber != null && dimNumber.equals(dimNumbers.get(prop.getDimId()))) {
                list.add(prop);
            }
        }
        return list;
    }

    public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
        List<CustomProperty> list = new ArrayList<>();
        for (CustomProperty prop : properties.values()) {
            if (prop.getDimId().equals(dimensionId)) {
                list.add(prop);
            }
        }
        return list;
    }

    public CustomPropertyValue getPropertyValue(Long valueId) {
        return values.get(valueId);
    }

    public List<CustomPropertyValue> getPropertyValue(Set<Long> valueIds) {
        List<CustomPropertyValue> list = new ArrayList<>();
        // Ids with no loaded value are skipped, so the list may be shorter than the set.
        for (Long id : valueIds) {
            CustomPropertyValue value = values.get(id);
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /** The dimension's property value of the id. */
    public CustomPropertyValue getPropertyValue(String dimNumber, Long valueId) {
        CustomPropertyValue value = values.get(valueId);
        // A value of another dimension's property gives null, as does an unknown id.
        return value != null && sameDim(value.getProp(), dimNumber) ? value : null;
    }

    /** The dimension's property value of the long number "property!value". */
    public CustomPropertyValue getPropertyValue(String dimNumber, String longNumber) {
        if (longNumber == null) {
            return null;
        }
        // A linear scan over all values; the first match in dseq order wins.
        for (CustomPropertyValue value : values.values()) {
            if (longNumber.equals(value.getLongNumber()) && sameDim(value.getProp(), dimNumber)) {
                return value;
            }
        }
        return null;
    }

    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        // Numbers "P" and "V" are looked up as the long number "P!V", so a stored long number in
        // another form is not found this way.
        return getPropertyValue(dimNumber, propNumber + "!" + valueNumber);
    }

    /** The value of the property that the member of the number holds. */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNumber, String memberNumber) {
        // An unknown property, dimension or member, or a dimension with no holders, gives null.
        CustomProperty prop = getProperty(dimNumber, propNumber);
        if (prop == null) {
            return null;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(prop.getDimId());
        Member member = dimension == null ? null : dimension.getMember(memberNumber);
        Map<Long, Set<Long>> byValue = membersByValue.get(prop.getDimId());
        if (member == null || byValue == null) {
            return null;
        }
        // The dimension's values may belong to several properties; only those of this property
        // count, and the first one the member holds is returned.
        for (Map.Entry<Long, Set<Long>> entry : byValue.entrySet()) {
            CustomPropertyValue value = values.get(entry.getKey());
            // The identity check holds because both sides come from the same properties map.
            if (value != null && value.getProp() == prop && entry.getValue().contains(member.getId())) {
                return value;
            }
        }
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimensionId) {
        List<CustomPropertyValue> list = new ArrayList<>();
        for (CustomPropertyValue value : values.values()) {
            if (value.getProp().getDimId().equals(dimensionId)) {
                list.add(value);
            }
        }
        return list;
    }

    /** The dimension's property values by id. */
    public Map<Long, CustomPropertyValue> getPropertyValues(String dimNumber) {
        Map<Long, CustomPropertyValue> map = new LinkedHashMap<>();
        for (CustomPropertyValue value : values.values()) {
            if (sameDim(value.getProp(), dimNumber)) {
                map.put(value.getId(), value);
            }
        }
        return map;
    }

    /** The members of the value's dimension, in the view, that hold the property value. */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId,
            CustomPropertyValue value) {
        // A null cache or value gives an empty list.
        if (cache == null || value == null) {
            return new ArrayList<>();
        }
        return cache.getMembersByPropValues(value.getProp().getDimId(), viewId, value.getId());
    }

    /** The members of the dimension, in the view, that hold the value of the property (by numbers). */
    public static List<Member> getMembersByPropValues(IModelCacheHelper modelCache, MemberPropCache cache, Long viewId,
            String dimNumber, String propNumber, String valueNumber) {
        // The value is looked up first; a null cache passes on a null value, which the overload
        // above turns into an empty list.
        return getMembersByPropValues(modelCache, cache, viewId,
                cache == null ? null : cache.getPropertyValue(dimNumber, propNumber, valueNumber));
    }

    /** The numbers of the dimension's members that hold the value of the long number "property!value". */
    public static Set<String> getMembersByPropValues(MemberPropCache cache, String dimNumber, String longNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        CustomPropertyValue value = getCustomPropertyValue(cache, dimNumber, longNumber);
        if (value != null) {
            // Members are resolved with view id 0, and only their numbers are kept, without
            // duplicates.
            for (Member member : cache.getMembersByPropValues(value.getProp().getDimId(), 0L, value.getId())) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /** The property value of the long number "property!value" in the cache's dimension. */
    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache cache, String dimNumber, String longNumber) {
        return cache == null ? null : cache.getPropertyValue(dimNumber, longNumber);
    }

    private boolean sameDim(CustomProperty prop, String dimNumber) {
        // A null dimension number matches a property of any dimension.
        return dimNumber == null || dimNumber.equals(dimNumbers.get(prop.getDimId()));
    }
}
