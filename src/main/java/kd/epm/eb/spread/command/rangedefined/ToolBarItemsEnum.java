package kd.epm.eb.spread.command.rangedefined;

import java.util.List;

public enum ToolBarItemsEnum {

    FONTSTYLE, FONTDECORATION, FOREANDBACKCOLOR, CELLSBORDER, CLEARCELLS, CELLSFORMAT, TEXTALIGN, TEXTINDENT, LOCKCELLS, MERGECELLS, DATAVALIDATION, INSERTROWANDCOL, SWITCHVIEW, UPLOADFILE, VERTICALALIGN, WORDWRAP;

    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        throw new UnsupportedOperationException("getValuesNoMerge");
    }
}
