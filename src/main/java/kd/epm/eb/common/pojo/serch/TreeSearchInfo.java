package kd.epm.eb.common.pojo.serch;

public class TreeSearchInfo {
}
