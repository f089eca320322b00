package kd.epm.eb.common.member.f7;

public class F7Constant {
    public static final String VAR_TYPE_ID = "VAR_TYPE_ID";
    public static final String MULTI_VAR_ID = "MULTI_VAR_ID";
    public static final String SINGLE_VAR_ID = "SINGLE_VAR_ID";
    public static final String ENTITY_SYSTEM_VAR_ID = "ENTITY_SYSTEM_VAR_ID";
    public static final String F7_VIEW_SHOW = "F7_VIEW_SHOW";
}
