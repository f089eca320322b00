package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.utils.ExcelUtils;

/**
 * The cells selected on the spread: a rectangle from (startRow, startCol) to (endRow, endCol),
 * rows and columns from 0.
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public SpreadSelector() {
    }

    /** The rectangle from the start cell to the end cell; an end before the start is the start. */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = Math.max(startRow, endRow);
        this.endCol = Math.max(startCol, endCol);
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    /** The position of the start cell, e.g. "B3". */
    public String getStartPosition() {
        return ExcelUtils.xy2Pos(startCol, startRow);
    }

    /** The rectangle as "A1:B3". */
    public String getRect() {
        return getStartPosition() + ":" + ExcelUtils.xy2Pos(endCol, endRow);
    }

    /** Every rectangle of the selection (a selector holds one rectangle). */
    public List<SpreadSelector> getMulSelections() {
        return Collections.singletonList(this);
    }

    /** The position of every selected cell, each once, rectangle by rectangle and row by row. */
    public List<String> getRangePosition() {
        Set<String> positions = new LinkedHashSet<>();
        for (SpreadSelector s : getMulSelections()) {
            for (int r = s.startRow; r <= s.endRow; r++) {
                for (int c = s.startCol; c <= s.endCol; c++) {
                    positions.add(ExcelUtils.xy2Pos(c, r));
                }
            }
        }
        return new ArrayList<>(positions);
    }
}
