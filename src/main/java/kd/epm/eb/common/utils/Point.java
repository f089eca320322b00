/*
 * Holds a zero-based sheet cell and converts it to and from A1 text, reading the column letters as
 * base 26 with no zero digit; parse also accepts "x,y", which it takes as zero-based as is. equals
 * and hashCode both use x and y, so points can serve as map keys.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.Objects;

/** A cell of a sheet: x is the column, y the row, both from 0. Its text is the A1 position. */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Reads "B3" (column letters, row from 1) or "x,y". */
    public static Point parse(String text) {
        String s = text.trim();
        if (s.contains(",")) {
            String[] parts = s.split(",");
            return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        }
        int i = 0;
        int col = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            // Example: "AB" gives 1 * 26 + 2 = 28, so x = 27.
            col = col * 26 + (Character.toUpperCase(s.charAt(i)) - 'A' + 1);
            i++;
        }
        int row = Integer.parseInt(s.substring(i));
        return new Point(col - 1, row - 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        return x == p.x && y == p.y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        StringBuilder col = new StringBuilder();
        int c = x + 1;
        while (c > 0) {
            // Example: x = 27 gives c = 28, so rem 1 ('B') and c = 1; then rem 0 ('A') is put in
            // front, giving "AB".
            int rem = (c - 1) % 26;
            col.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return col.toString() + (y + 1);
    }
}
