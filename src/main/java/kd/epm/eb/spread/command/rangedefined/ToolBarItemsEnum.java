/*
 * Lists the toolbar entries of the spread, each with its lowercase client key, and builds a list
 * of them without the merge entry.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.util.ArrayList;
import java.util.List;

/** Items of the spread's toolbar; the number is the item's key on the client. */
public enum ToolBarItemsEnum {

    FONTSTYLE("fontstyle"),
    FONTDECORATION("fontdecoration"),
    FOREANDBACKCOLOR("foreandbackcolor"),
    CELLSBORDER("cellsborder"),
    CLEARCELLS("clearcells"),
    CELLSFORMAT("cellsformat"),
    TEXTALIGN("textalign"),
    TEXTINDENT("textindent"),
    LOCKCELLS("lockcells"),
    MERGECELLS("mergecells"),
    DATAVALIDATION("datavalidation"),
    INSERTROWANDCOL("insertrowandcol"),
    SWITCHVIEW("switchview"),
    UPLOADFILE("uploadfile"),
    VERTICALALIGN("verticalalign"),
    WORDWRAP("wordwrap");

    private final String number;

    ToolBarItemsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** Every toolbar item except merging cells. */
    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        // Builds a new mutable list on every call, so a caller can change it without affecting
        // other callers; the 16 constants give 15 entries, in declaration order.
        List<ToolBarItemsEnum> items = new ArrayList<>(values().length);
        for (ToolBarItemsEnum item : values()) {
            if (item != MERGECELLS) {
                items.add(item);
            }
        }
        return items;
    }
}
