// Stand-in for the host platform: StringUtil.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
}
