package kd.epm.eb.common.cache.utils;

public class ObjectCache {
}
