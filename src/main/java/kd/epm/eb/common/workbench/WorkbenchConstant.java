package kd.epm.eb.common.workbench;

public class WorkbenchConstant {
    public static final String defaultDim = "defaultDim";
    public static final String REPORT_TAB_MANAGER_CACHE_KEY = "REPORT_TAB_MANAGER_CACHE_KEY";
    public static final String TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY = "TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY";
    public static final String TAB_KEYS = "TAB_KEYS";
}
