package kd.epm.eb.spread.command.style;

/** Vertical alignment of a cell, with the index the spread client uses. */
public enum VerticalAlignEnum {

    TOP(0), CENTER(1), BOTTOM(2);

    private final int index;

    VerticalAlignEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
