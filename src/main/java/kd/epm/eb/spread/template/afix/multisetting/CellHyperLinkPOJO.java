package kd.epm.eb.spread.template.afix.multisetting;

public class CellHyperLinkPOJO {

    private Object c;
    private boolean r;

    public Object getC() {
        return c;
    }

    public boolean getR() {
        return r;
    }
}
