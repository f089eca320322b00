// Stand-in for the host platform: the parts of cache keys; the account is the one of this process
// (system property kd.acctId, by default "local").
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return System.getProperty("kd.acctId", "local");
    }
}
