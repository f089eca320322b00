package kd.epm.eb.common.orm;

public enum EbBizrulesetStatusEnum {
    ;
}
