package kd.epm.eb.common.ebcommon.common;

public enum TotalRowTitleFormtEnum {
    ;
}
