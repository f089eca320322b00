package kd.epm.eb.common.pojo;

public enum TreeActionType {
    ;
}
