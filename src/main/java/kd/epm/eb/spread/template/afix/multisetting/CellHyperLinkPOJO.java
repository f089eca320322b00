package kd.epm.eb.spread.template.afix.multisetting;

public class CellHyperLinkPOJO {

    private int c;
    private int r;

    public int getC() {
        return c;
    }

    public int getR() {
        return r;
    }

    public void setC(int arg0) {
        this.c = arg0;
    }

    public void setR(int arg0) {
        this.r = arg0;
    }
}
