package kd.epm.eb.common.dimension.dimensionrelation.pojo;

/** A fault of one cell of the rows read: its row (of the rows read, from 0), its column and what is wrong. */
public class ErrorMark {
    private final int row;
    private final int column;
    private final String message;

    public ErrorMark(int row, int column, String message) {
        this.row = row;
        this.column = column;
        this.message = message;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getMessage() {
        return message;
    }
}
