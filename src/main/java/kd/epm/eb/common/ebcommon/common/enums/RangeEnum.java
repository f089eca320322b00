package kd.epm.eb.common.ebcommon.common.enums;

public enum RangeEnum {
    ;
}
