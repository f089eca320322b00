/*
 * Lists the context menu entries of the spread, and getNumber returns the key text of each entry.
 */
package kd.epm.eb.spread.command.rangedefined;

/** Items of the spread's context (right-click) menu; the number is the item's key on the client. */
public enum ContextMenuItemsEnum {

    SORT("sort"),
    SLICERSORTASCEND("slicersortascend"),
    SLICERSORTDESCEND("slicersortdescend"),
    CLEARCONTENTS("clearcontents"),
    INSERTROWS("insertrows"),
    INSERTCOLUMNS("insertcolumns"),
    INSERTROWMANY("insertrowmany"),
    INSERTCOLUMNMANY("insertcolumnmany"),
    DELETEROWS("deleterows"),
    DELETECOLUMNS("deletecolumns"),
    INSERTSHEET("insertsheet"),
    DELETESHEET("deletesheet"),
    INSERTCOMMENT("insertcomment"),
    RICHTEXT("richtext"),
    EDITCOMMENT("editcomment"),
    DELETECOMMENT("deletecomment"),
    TOGGLECOMMENT("togglecomment"),
    HIDEROWS("hiderows"),
    UNHIDEROWS("unhiderows"),
    HIDECOLUMNS("hidecolumns"),
    UNHIDECOLUMNS("unhidecolumns"),
    HIDESHEET("hidesheet"),
    UNHIDESHEET("unhidesheet"),
    REMOVESLICER("removeslicer"),
    DELETEROWORCOLUMNS("deleteroworcolumns"),
    INSERTROWORCOLUMNS("insertroworcolumns"),
    INSERTFLOATROWS("insertfloatrows"),
    /**
     * CELLSFORMAT has the same key text as ToolBarItemsEnum.CELLSFORMAT, but the two constants
     * belong to different enum types and are never equal to each other.
     */
    CELLSFORMAT("cellsformat");

    /**
     * The constructor sets this once and it is final, so a constant's key never changes; every key
     * is the constant's name in lowercase, e.g. INSERTROWMANY is "insertrowmany".
     */
    private final String number;

    ContextMenuItemsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
