package kd.epm.eb.common.thread;

public enum EpmThreadEnum {
    ;
}
