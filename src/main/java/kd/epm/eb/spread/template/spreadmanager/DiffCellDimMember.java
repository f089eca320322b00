package kd.epm.eb.spread.template.spreadmanager;

/** A member on a row of a difference analysis: whether it can be drilled into and its text indent (ti). */
public class DiffCellDimMember extends CellDimMember {

    private Boolean drill;
    private String memNumber;
    private Integer ti;

    public Boolean getDrill() {
        return drill;
    }

    public String getMemNumber() {
        return memNumber;
    }

    public Integer getTi() {
        return ti;
    }

    public void setDrill(Boolean drill) {
        this.drill = drill;
    }

    public void setMemNumber(String memNumber) {
        this.memNumber = memNumber;
    }

    public void setTi(Integer ti) {
        this.ti = ti;
    }
}
