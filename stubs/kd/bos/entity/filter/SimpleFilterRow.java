// Stand-in for the host platform: SimpleFilterRow.
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
