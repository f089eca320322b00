// Stand-in for the host platform: FilterParameter.
package kd.bos.entity.filter;

public class FilterParameter {
}
