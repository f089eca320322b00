package kd.epm.eb.spread.command.style;

/** Horizontal alignment of a cell, with the index the spread client uses. */
public enum HorizontalAlignEnum {

    LEFT(0), Center(1), RIGHT(2);

    private final int index;

    HorizontalAlignEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
