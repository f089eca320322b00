package kd.epm.eb.spread.command.stylecontroller;

public class SpreadStyleControlContext {

    private Object areasStyles;
    private Object colEnumCells;
    private Object colF7EnumCells;
    private Object rowEnumCells;
    private Object rowF7EnumCells;

    public Object getAreasStyles() {
        return areasStyles;
    }

    public Object getColEnumCells() {
        return colEnumCells;
    }

    public Object getColF7EnumCells() {
        return colF7EnumCells;
    }

    public Object getRowEnumCells() {
        return rowEnumCells;
    }

    public Object getRowF7EnumCells() {
        return rowF7EnumCells;
    }
}
