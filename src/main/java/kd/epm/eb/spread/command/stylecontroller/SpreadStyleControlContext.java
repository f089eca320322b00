package kd.epm.eb.spread.command.stylecontroller;

import java.util.List;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class SpreadStyleControlContext {

    private List<AreasStyle> areasStyles;
    private List<ECell> colEnumCells;
    private List<ECell> colF7EnumCells;
    private List<ECell> rowEnumCells;
    private List<ECell> rowF7EnumCells;

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public List<ECell> getColEnumCells() {
        return colEnumCells;
    }

    public List<ECell> getColF7EnumCells() {
        return colF7EnumCells;
    }

    public List<ECell> getRowEnumCells() {
        return rowEnumCells;
    }

    public List<ECell> getRowF7EnumCells() {
        return rowF7EnumCells;
    }
}
