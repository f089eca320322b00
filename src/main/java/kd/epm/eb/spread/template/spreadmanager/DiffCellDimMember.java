package kd.epm.eb.spread.template.spreadmanager;

public class DiffCellDimMember extends CellDimMember {

    private String dimNumber;
    private Object drill;
    private String memNumber;
    private Object ti;
    private boolean isleaf;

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

    public boolean isIsleaf() {
        return isleaf;
    }
}
