// Stand-in for the host platform: FilterServiceHelper.
package kd.bos.servicehelper.filter;

public class FilterServiceHelper {
}
