/*
 * Holds a zero-based rectangle of cells, built from four bounds or from sheet text. The text
 * constructor orders the corners through getGreenIndex, while the four-int constructor and the
 * setters store their values as given. The underscore and camel-case getters return the same
 * fields, and toString joins both corners, each formatted by ExcelUtils.xy2Pos, with a colon.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/** A rectangle of cells: rows y_start to y_end and columns x_start to x_end, from 0. */
public class RangeModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private int y_start;
    private int y_end;
    private int x_start;
    private int x_end;

    /**
     * Takes the rows first and then the columns, unlike the x-first array of getGreenIndex.
     */
    public RangeModel(int yStart, int yEnd, int xStart, int xEnd) {
        this.y_start = yStart;
        this.y_end = yEnd;
        this.x_start = xStart;
        this.x_end = xEnd;
    }

    /** The range of a text "A1:C5" or of one cell "B2". */
    public RangeModel(String range) {
        // getGreenIndex applies min and max to the corners, so "C5:A1" yields the same bounds as
        // "A1:C5".
        int[] index = SpreadAreaUtil.getGreenIndex(range);
        this.x_start = index[0];
        this.y_start = index[1];
        this.x_end = index[2];
        this.y_end = index[3];
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getYStart() {
        return y_start;
    }

    public int getXStart() {
        return x_start;
    }

    public void setY_start(int yStart) {
        this.y_start = yStart;
    }

    public void setY_end(int yEnd) {
        this.y_end = yEnd;
    }

    public void setX_start(int xStart) {
        this.x_start = xStart;
    }

    public void setX_end(int xEnd) {
        this.x_end = xEnd;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }
}
