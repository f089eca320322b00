package kd.epm.eb.common.ebcommon.common.enums.dimension;

public enum SysDimensionEnum {
    ;
}
