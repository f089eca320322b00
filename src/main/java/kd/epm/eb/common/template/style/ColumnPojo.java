/*
 * Serializable column style: a display name, background and foreground colour strings, and an
 * alignment and font setting. Equality and hash cover all four fields, with the nested setting
 * compared through AlignAndFontPojo.equals.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

public class ColumnPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Part of equality, so two columns styled alike but with different display names are not
     * equal.
     */
    private String showNameString;
    private String backgroundColorString;
    private String foreColorString;
    private AlignAndFontPojo alignAndFontPojo;

    public String getShowNameString() {
        return showNameString;
    }

    public void setShowNameString(String showNameString) {
        this.showNameString = showNameString;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public void setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of this instanceof test, a RowPojo with identical values never equals a
        // ColumnPojo, even though the two classes hold the same fields.
        if (!(o instanceof ColumnPojo)) {
            return false;
        }
        ColumnPojo other = (ColumnPojo) o;
        return Objects.equals(showNameString, other.showNameString)
                && Objects.equals(backgroundColorString, other.backgroundColorString)
                && Objects.equals(foreColorString, other.foreColorString)
                && Objects.equals(alignAndFontPojo, other.alignAndFontPojo);
    }

    @Override
    public int hashCode() {
        // Two fresh columns with no fields set both hash from four nulls and compare equal.
        return Objects.hash(showNameString, backgroundColorString, foreColorString, alignAndFontPojo);
    }
}
