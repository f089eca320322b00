package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class SpreadStyleControlContext {

    private List<AreasStyle> areasStyles = new ArrayList<>();
    private List<ECell> colEnumCells = new ArrayList<>();
    private List<ECell> colF7EnumCells = new ArrayList<>();
    private List<ECell> rowEnumCells = new ArrayList<>();
    private List<ECell> rowF7EnumCells = new ArrayList<>();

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
