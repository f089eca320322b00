// Stand-in for the host platform: FilterScheme.
package kd.bos.entity.filter;

public class FilterScheme {
}
