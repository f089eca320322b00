package kd.epm.eb.formplugin.rulebatch;

public enum OpenRuleBatchPojoTypeEnum {
    ;
}
