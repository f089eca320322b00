package kd.epm.eb.common.member.f7;

/** Fixed ids and keys of the member F7: the variable category nodes of the tree, and the view control. */
public class F7Constant {
    /** Tree node of the variables' category. */
    public static final Long VAR_TYPE_ID = -1L;
    /** Tree node of the multi-value variables. */
    public static final Long MULTI_VAR_ID = -2L;
    /** Tree node of the single-value variables. */
    public static final Long SINGLE_VAR_ID = -3L;
    /** The organisation's system variable "current member" (@SYS_CUR). */
    public static final Long ENTITY_SYSTEM_VAR_ID = -4L;
    /** The panel that shows the dimension view selector. */
    public static final String F7_VIEW_SHOW = "viewpanel";
}
