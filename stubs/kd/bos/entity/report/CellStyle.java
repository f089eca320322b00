// Stand-in for the host platform: CellStyle.
package kd.bos.entity.report;

public class CellStyle {
}
