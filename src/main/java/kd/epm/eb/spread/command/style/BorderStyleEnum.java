package kd.epm.eb.spread.command.style;

/** Line styles of a cell border, by the index the spread client uses. */
public enum BorderStyleEnum {

    EMPTY(0, "empty"), THIN(1, "thin"), MEDIUM(2, "medium"), DASHED(3, "dashed"), DOTTED(4, "dotted"),
    THICK(5, "thick"), DOUBLE(6, "double"), HAIR(7, "hair");

    private final int index;
    private final String style;

    BorderStyleEnum(int index, String style) {
        this.index = index;
        this.style = style;
    }

    public int getIndex() {
        return index;
    }

    public String getStyle() {
        return style;
    }

    /** The style of an index; thin when the index is unknown. */
    public static BorderStyleEnum getBorderStyleByIndex(int index) {
        for (BorderStyleEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return THIN;
    }
}
