package kd.epm.eb.formplugin.rulebatch;

/** How the rule batch form is opened. */
public enum OpenRuleBatchPojoTypeEnum {
    OPEN,
    NEW,
    COPY
}
