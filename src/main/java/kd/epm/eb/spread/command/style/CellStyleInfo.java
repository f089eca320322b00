package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;

public class CellStyleInfo {

    private String bkc;
    private List<String> blc = new ArrayList<>();
    private List<String> bls = new ArrayList<>();
    private String fm;
    private String frc;
    private HorizontalAlignEnum ha;
    private boolean l;

    public Object ofF(String arg0) {
        throw new UnsupportedOperationException("ofF");
    }

    public Object ofVa(VerticalAlignEnum arg0) {
        throw new UnsupportedOperationException("ofVa");
    }

    public void setBkc(String arg0) {
        this.bkc = arg0;
    }

    public void setBlc(List<String> arg0) {
        this.blc = arg0;
    }

    public void setBls(List<String> arg0) {
        this.bls = arg0;
    }

    public void setFm(String arg0) {
        this.fm = arg0;
    }

    public void setFrc(String arg0) {
        this.frc = arg0;
    }

    public void setHa(HorizontalAlignEnum arg0) {
        this.ha = arg0;
    }

    public void setL(boolean arg0) {
        this.l = arg0;
    }
}
