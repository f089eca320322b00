/*
 * Holds one cell style in short-named fields, set either by the fluent of methods, which return
 * this so calls chain as in new CellStyleInfo().ofHa(...), or by plain setters. A field that is
 * never set stays null, or false for the lock flag, so a style can carry just the one property a
 * controller sets.
 */
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;

/** The style of cells: background (bkc), fore color (frc), format (fm), font (f), alignments, borders (blc, bls) and lock (l). */
public class CellStyleInfo {

    private String bkc;
    /**
     * The border lists start empty rather than null, so they can be iterated without a null check
     * unless a setter stores null.
     */
    private List<String> blc = new ArrayList<>();
    private List<String> bls = new ArrayList<>();
    private String fm;
    private String frc;
    private HorizontalAlignEnum ha;
    /**
     * The lock flag is a primitive boolean, so it has no unset state and reads false by default.
     */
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

    /**
     * ofHa and setHa write the same field; ofHa returns this for chaining and setHa returns
     * nothing. Vertical alignment can be set only through ofVa.
     */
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

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha;
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }
}
