package kd.epm.eb.common.entity.property;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
}
