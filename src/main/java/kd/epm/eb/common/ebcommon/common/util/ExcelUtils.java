package kd.epm.eb.common.ebcommon.common.util;

/**
 * Excel 单元格位置（如 "AB12"）与行列号（从 0 起）之间的转换
 */
public class ExcelUtils {

    /** 位置的列号：A 为 0 */
    public static int pos2X(String pos) {
        int x = 0;
        for (char c : pos.trim().toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z') {
                break;
            }
            x = x * 26 + (c - 'A' + 1);
        }
        return x - 1;
    }

    /** 位置的行列号：行号 1 为 0 */
    public static Point pos2Point(String pos) {
        String p = pos.trim().toUpperCase();
        int i = 0;
        while (i < p.length() && p.charAt(i) >= 'A' && p.charAt(i) <= 'Z') {
            i++;
        }
        int y = i < p.length() ? Integer.parseInt(p.substring(i)) - 1 : -1;
        return new Point(pos2X(p), y);
    }

    /** 列号的字母：0 为 A */
    public static String int2pos(Integer x) {
        StringBuilder sb = new StringBuilder();
        int n = x + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }
}
