// Stand-in for the host platform: ParameterHelper.
package kd.bos.data;

public class ParameterHelper {
}
