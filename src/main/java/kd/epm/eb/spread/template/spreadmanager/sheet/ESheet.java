package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ESheet extends AbstractESheet {

    private int valueAreaColStart;
    private int valueAreaRowStart;

    public void setValueAreaColStart(int arg0) {
        this.valueAreaColStart = arg0;
    }

    public void setValueAreaRowStart(int arg0) {
        this.valueAreaRowStart = arg0;
    }
}
