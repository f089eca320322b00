package kd.epm.eb.spread.template.spreadmanager;

public class DiffCellDimMember extends CellDimMember {

    private String dimNumber;
    private Object drill;
    private String memNumber;
    private Object ti;

    public String getDimNumber() {
        return dimNumber;
    }

    public Object getDrill() {
        return drill;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public Object getTi() {
        return ti;
    }
}
