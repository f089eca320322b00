// Stand-in for the host platform: OrmUtils.
package kd.bos.dataentity.utils;

public class OrmUtils {
}
