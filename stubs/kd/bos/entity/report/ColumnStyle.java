// Stand-in for the host platform: ColumnStyle.
package kd.bos.entity.report;

public class ColumnStyle {
}
