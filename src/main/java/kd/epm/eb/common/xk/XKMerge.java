package kd.epm.eb.common.xk;

public class XKMerge {

}
