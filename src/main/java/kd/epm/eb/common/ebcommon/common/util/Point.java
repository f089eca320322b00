package kd.epm.eb.common.ebcommon.common.util;

/**
 * 单元格位置：x 为列号，y 为行号（均从 0 起）
 */
public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
