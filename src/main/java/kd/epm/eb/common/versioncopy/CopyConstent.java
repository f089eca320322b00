package kd.epm.eb.common.versioncopy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Dimensions and field keys of a version copy. */
public class CopyConstent {
    /** The dimensions whose data locks are checked before a copy writes. */
    public static final List<String> CHECK_LOCK_DIM = Collections.unmodifiableList(Arrays.asList("BudgetPeriod", "Version", "DataType", "AuditTrail"));
    /** The F7 fields of the copy scheme, one per dimension (the page has src_ and tar_ fields for each). */
    public static final List<String> f7_key = Collections.unmodifiableList(Arrays.asList("entity", "account", "budgetperiod", "datatype",
            "changetype", "audittrail", "currency", "metric", "internalcompany", "customize1", "customize2", "customize3", "customize4",
            "customize5", "customize6"));
    /** The dimensions of a scheme saved before the condition list existed. */
    public static final List<String> DEFAULT_DIM = Collections.unmodifiableList(Arrays.asList("DataType", "BudgetPeriod"));
}
