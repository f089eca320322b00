package kd.epm.eb.common.params;

public enum ParamEnum {
    ;
}
