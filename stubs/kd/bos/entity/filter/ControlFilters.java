// Stand-in for the host platform: ControlFilters.
package kd.bos.entity.filter;

public class ControlFilters {
}
