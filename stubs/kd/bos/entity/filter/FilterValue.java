// Stand-in for the host platform: FilterValue.
package kd.bos.entity.filter;

public class FilterValue {
}
