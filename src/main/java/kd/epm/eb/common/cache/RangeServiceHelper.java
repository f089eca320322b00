package kd.epm.eb.common.cache;

public class RangeServiceHelper {
}
