package kd.epm.eb.spread.command.style;

/**
 * A group (tree) node shown in a cell: its position, the node type (expand/collapse/none), its level
 * or text indent, and whether it is drilled. "Small radix" nodes are sent with short keys.
 */
public class CellGroupNodeInfo {

    private int r;
    private int c;
    private Integer t;
    private Integer l;
    private Boolean d;

    public CellGroupNodeInfo() {
    }

    public CellGroupNodeInfo(int r, int c, Integer type, Boolean drill, Integer level) {
        this.r = r;
        this.c = c;
        this.t = type;
        this.d = drill;
        this.l = level;
    }

    /** A node at a cell with its type and level. */
    public static CellGroupNodeInfo ofSmallRadix(int row, int col, Integer type, Integer level) {
        return new CellGroupNodeInfo(row, col, type, null, level);
    }

    /** A node at a cell with its type and level, and whether it is drilled. */
    public static CellGroupNodeInfo ofSmallRadix(int row, int col, Integer type, int level, boolean drill) {
        return new CellGroupNodeInfo(row, col, type, drill, level);
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public Integer getT() {
        return t;
    }

    public Integer getL() {
        return l;
    }

    public Boolean getD() {
        return d;
    }
}
