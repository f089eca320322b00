package kd.epm.eb.common.utils.cache;

public class Cache {
}
