package kd.epm.eb.common.ebcommon.common;

public class Pair {
}
