package kd.epm.eb.common.adjust;

public class AdjustBill {
    private boolean actual;
    private Object model;
    private Object bizModel;

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public Object getModel() {
        return model;
    }

    public Object getBizModel() {
        return bizModel;
    }
}
