package kd.epm.eb.spread.command.rangedefined;

public class CellArea {

    private int c;
    private int cc;
    private int r;
    private int rc;

    public int getC() {
        return c;
    }

    public int getCc() {
        return cc;
    }

    public int getR() {
        return r;
    }

    public int getRc() {
        return rc;
    }

    public void setCc(int arg0) {
        this.cc = arg0;
    }

    public void setRc(int arg0) {
        this.rc = arg0;
    }
}
