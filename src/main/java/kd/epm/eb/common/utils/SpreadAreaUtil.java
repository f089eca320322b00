package kd.epm.eb.common.utils;

/** Areas of a sheet written as "A1:C5" (or one cell). */
public class SpreadAreaUtil {

    /** {x_start, y_start, x_end, y_end} of the area, from 0. */
    public static int[] getGreenIndex(String area) {
        String[] parts = area.split(":");
        Point start = Point.parse(parts[0]);
        Point end = parts.length > 1 ? Point.parse(parts[1]) : start;
        return new int[]{Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y)};
    }

    /** Whether the area lies wholly inside the other area. */
    public static boolean isInArea(String area, String container) {
        if (area == null || container == null) {
            return false;
        }
        int[] a = getGreenIndex(area);
        int[] c = getGreenIndex(container);
        return a[0] >= c[0] && a[1] >= c[1] && a[2] <= c[2] && a[3] <= c[3];
    }
}
