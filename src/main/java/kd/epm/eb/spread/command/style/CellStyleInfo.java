package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;

/** The style of cells: background (bkc), fore color (frc), format (fm), font (f), alignments, borders (blc, bls) and lock (l). */
public class CellStyleInfo {

    private String bkc;
    private List<String> blc = new ArrayList<>();
    private List<String> bls = new ArrayList<>();
    private String fm;
    private String frc;
    private HorizontalAlignEnum ha;
    private boolean l;
    private String f;
    private VerticalAlignEnum va;

    /** Sets the font (CSS font text) and returns this style. */
    public CellStyleInfo ofF(String font) {
        this.f = font;
        return this;
    }

    public String getF() {
        return f;
    }

    public CellStyleInfo ofHa(HorizontalAlignEnum ha) {
        this.ha = ha;
        return this;
    }

    public HorizontalAlignEnum getHa() {
        return ha;
    }

    public VerticalAlignEnum getVa() {
        return va;
    }

    public CellStyleInfo ofVa(VerticalAlignEnum va) {
        this.va = va;
        return this;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String arg0) {
        this.bkc = arg0;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> arg0) {
        this.blc = arg0;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> arg0) {
        this.bls = arg0;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String arg0) {
        this.fm = arg0;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String arg0) {
        this.frc = arg0;
    }

    public void setHa(HorizontalAlignEnum arg0) {
        this.ha = arg0;
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean arg0) {
        this.l = arg0;
    }
}
