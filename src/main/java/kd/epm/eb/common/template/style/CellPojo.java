/*
 * Serializable cell style: two background colour strings, a foreground colour string, an alignment
 * and font setting and an empty row or column string. Equality covers all five fields and hands
 * the nested setting to AlignAndFontPojo.equals. Two cells therefore match only when every string
 * and every alignment and font value match.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Strings are compared exactly, so values that differ only in case or spacing count as
     * different cells.
     */
    private String inputBackgroundColorString;
    private String readOnlyBackgroundColorString;
    private String foreColorString;
    private AlignAndFontPojo alignAndFontPojo;
    private String emptyRowColumnString;

    public String getInputBackgroundColorString() {
        return inputBackgroundColorString;
    }

    public void setInputBackgroundColorString(String inputBackgroundColorString) {
        this.inputBackgroundColorString = inputBackgroundColorString;
    }

    public String getReadOnlyBackgroundColorString() {
        return readOnlyBackgroundColorString;
    }

    public void setReadOnlyBackgroundColorString(String readOnlyBackgroundColorString) {
        this.readOnlyBackgroundColorString = readOnlyBackgroundColorString;
    }

    public String getForeColorString() {
        return foreColorString;
    }

    public void setForeColorString(String foreColorString) {
        this.foreColorString = foreColorString;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public void setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
    }

    public String getEmptyRowColumnString() {
        return emptyRowColumnString;
    }

    public void setEmptyRowColumnString(String emptyRowColumnString) {
        this.emptyRowColumnString = emptyRowColumnString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellPojo)) {
            return false;
        }
        // Objects.equals treats two null fields as equal, so two fresh CellPojo objects with
        // nothing set are equal and share a hash.
        CellPojo other = (CellPojo) o;
        return Objects.equals(inputBackgroundColorString, other.inputBackgroundColorString)
                && Objects.equals(readOnlyBackgroundColorString, other.readOnlyBackgroundColorString)
                && Objects.equals(foreColorString, other.foreColorString)
                && Objects.equals(alignAndFontPojo, other.alignAndFontPojo)
                && Objects.equals(emptyRowColumnString, other.emptyRowColumnString);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Because the nested AlignAndFontPojo hash feeds in, changing that
        // object's fields also changes this cell's hash while the cell sits in a hash-based
        // collection.
        return Objects.hash(inputBackgroundColorString, readOnlyBackgroundColorString, foreColorString, alignAndFontPojo, emptyRowColumnString);
    }
}
