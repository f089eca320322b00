/*
 * One shared instance holds three key arrays: ten fixed F7 control keys, plus twenty filter keys
 * and twenty system variable keys built from a prefix. Each getter returns a fresh clone, so a
 * caller can change its array without touching the shared one.
 */
package kd.epm.eb.common.constant;

/**
 * 编制页的控件标识：维度成员 F7、过滤条件、系统当前变量
 */
public class BgTaskConstant {
    private static final BgTaskConstant INSTANCE = new BgTaskConstant();
    private static final int FILTER_COUNT = 20;

    private final String[] f7Keys = {"ebf7_entity", "ebf7_account", "ebf7_audittrail", "ebf7_budgetperiod",
            "ebf7_datatype", "ebf7_version", "ebf7_changetype", "ebf7_currency", "ebf7_metric",
            "ebf7_internalcompany"};
    private final String[] filterKeys = keys("filter_");
    private final String[] sysCurVarKeys = keys("syscurvar_");

    private BgTaskConstant() {
    }

    public static BgTaskConstant getInstance() {
        return INSTANCE;
    }

    public String[] getF7Keys() {
        return f7Keys.clone();
    }

    public String[] getFilterKeys() {
        return filterKeys.clone();
    }

    public String[] getSysCurVarKeys() {
        return sysCurVarKeys.clone();
    }

    /**
     * Example: the prefix "filter_" gives "filter_0" through "filter_19".
     */
    private static String[] keys(String prefix) {
        String[] keys = new String[FILTER_COUNT];
        for (int i = 0; i < FILTER_COUNT; i++) {
            keys[i] = prefix + i;
        }
        return keys;
    }
}
