package kd.epm.eb.common.ebcommon.common.util;

public class BCMTreeUtils {
}
