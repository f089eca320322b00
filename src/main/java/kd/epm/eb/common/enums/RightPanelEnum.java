package kd.epm.eb.common.enums;

public enum RightPanelEnum {
    ;
}
