package kd.epm.eb.common.cache.control;

public class BgLockCacheServiceHelper {
}
