package kd.epm.eb.common.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Custom properties of dimension members. */
public final class CustomPropertyUtils {

    /** System dimensions whose members take no custom properties. */
    private static final Set<String> WITHOUT_PROPERTIES = new HashSet<>(Arrays.asList("Year", "Period", "BudgetPeriod", "Version",
            "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"));

    private CustomPropertyUtils() {
    }

    /** Whether members of the dimension can have custom properties. */
    public static boolean hasCustomProperty(String dimensionNumber) {
        return dimensionNumber != null && !dimensionNumber.isEmpty() && !WITHOUT_PROPERTIES.contains(dimensionNumber);
    }

    /** A message naming the property values that members hold (eb_membercustomproperty), or null when none is held. */
    public static String checkRefCustomPropertyValue(Collection<Long> propValueIds) {
        if (propValueIds == null || propValueIds.isEmpty()) {
            return null;
        }
        Set<Long> held = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_membercustomproperty", "propertyvalue",
                new QFilter("propertyvalue", "in", propValueIds).toArray())) {
            held.add(row.getLong("propertyvalue"));
        }
        if (held.isEmpty()) {
            return null;
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "number", new QFilter("id", "in", held).toArray(), "number")) {
            numbers.add(row.getString("number"));
        }
        return ResManager.loadResFormat("属性值%1已被成员引用，无法删除。", "CustomPropertyUtils_0", "epm-eb-common", String.join(",", numbers));
    }
}
