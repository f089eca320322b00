// Stand-in for the host platform: CacheKeyUtil.
package kd.bos.entity.cache;

public class CacheKeyUtil {
}
