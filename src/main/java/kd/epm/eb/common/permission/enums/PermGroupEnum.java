package kd.epm.eb.common.permission.enums;

public enum PermGroupEnum {
    ;
}
