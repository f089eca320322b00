/*
 * Adds only a constructor that passes x and y to the common Point, so ExcelUtils can return this
 * package's type.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 单元格位置：x 为列号，y 为行号（均从 0 起）；即 kd.epm.eb.common.utils.Point
 */
public class Point extends kd.epm.eb.common.utils.Point {
    private static final long serialVersionUID = 1L;

    public Point(int x, int y) {
        super(x, y);
    }
}
