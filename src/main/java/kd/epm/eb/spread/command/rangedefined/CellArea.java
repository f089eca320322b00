package kd.epm.eb.spread.command.rangedefined;

/**
 * A rectangle of cells: first row r, first column c, row count rc and column count cc (0-based).
 * Built from numbers or from an A1-style range ("B2", "B2:D5").
 */
public class CellArea {

    private int r;
    private int c;
    private int rc = 1;
    private int cc = 1;

    public CellArea() {
    }

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /** An area from an A1-style range, e.g. "B2:D5" (rows 1..4, columns 1..3). */
    public CellArea(String range) {
        int[] rect = parse(range);
        if (rect == null) {
            throw new IllegalArgumentException("Not a cell range: " + range);
        }
        this.r = rect[0];
        this.c = rect[1];
        this.rc = rect[2] - rect[0] + 1;
        this.cc = rect[3] - rect[1] + 1;
    }

    /**
     * Parses an A1-style cell or range ("B2", "$B$2:D5", "Sheet1!B2:D5") into
     * {firstRow, firstCol, lastRow, lastCol}, 0-based; null when it is not one.
     */
    public static int[] parse(String range) {
        if (range == null || range.trim().isEmpty()) {
            return null;
        }
        String s = range.trim();
        int bang = s.lastIndexOf('!');
        if (bang >= 0) {
            s = s.substring(bang + 1);
        }
        String[] parts = s.replace("$", "").split(":");
        int[] first = parseCell(parts[0]);
        int[] last = parts.length > 1 ? parseCell(parts[1]) : first;
        if (first == null || last == null) {
            return null;
        }
        return new int[] {Math.min(first[0], last[0]), Math.min(first[1], last[1]),
            Math.max(first[0], last[0]), Math.max(first[1], last[1])};
    }

    private static int[] parseCell(String cell) {
        String s = cell.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
            col = col * 26 + (s.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == s.length()) {
            return null;
        }
        try {
            int row = Integer.parseInt(s.substring(i));
            return row < 1 ? null : new int[] {row - 1, col - 1};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The A1-style name of a 0-based cell, e.g. (1, 1) is "B2". */
    public static String toA1(int row, int col) {
        StringBuilder letters = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int rem = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return letters.toString() + (row + 1);
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    @Override
    public String toString() {
        return toA1(r, c) + ":" + toA1(r + rc - 1, c + cc - 1);
    }
}
