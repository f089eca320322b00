// Stand-in for the host platform: the filter schemes of lists (its members wait for kd.bos.entity.filter.FilterScheme).
package kd.bos.servicehelper.filter;

public class FilterServiceHelper {
}
