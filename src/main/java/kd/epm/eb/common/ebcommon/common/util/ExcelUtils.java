/*
 * Converts a cell position through the common ExcelUtils and copies the result into this package's
 * Point; for example, "B3" gives x 1 and y 2.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * Excel 单元格位置（如 "AB12"）与行列号（从 0 起）之间的转换；即 kd.epm.eb.common.utils.ExcelUtils
 */
public class ExcelUtils extends kd.epm.eb.common.utils.ExcelUtils {

    /** 位置的行列号：行号 1 为 0 */
    public static Point pos2Point(String pos) {
        kd.epm.eb.common.utils.Point point = kd.epm.eb.common.utils.ExcelUtils.pos2Point(pos);
        return new Point(point.x, point.y);
    }
}
