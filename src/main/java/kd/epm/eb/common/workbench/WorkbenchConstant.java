package kd.epm.eb.common.workbench;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Keys and defaults of the report workbench. */
public class WorkbenchConstant {
    /** The dimensions the workbench filters by when nothing is set, in order. */
    public static final List<String> defaultDim = Collections.unmodifiableList(Arrays.asList("Entity", "BudgetPeriod", "Version", "DataType"));
    public static final String REPORT_TAB_MANAGER_CACHE_KEY = "report_tab_manager";
    public static final String TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY = "template_cate_tab_manager";
    /** The report list's tabs, in the order of the tab control. */
    public static final List<String> TAB_KEYS = Collections.unmodifiableList(Arrays.asList("all", "uncommit", "commit", "approving", "approved", "reject"));
}
