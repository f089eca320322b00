package kd.epm.eb.common.pojo.serch;

public enum SearchType {
    ;
}
