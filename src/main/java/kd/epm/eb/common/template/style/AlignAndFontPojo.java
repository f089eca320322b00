/*
 * Serializable alignment and font setting: horizontal and vertical alignment strings, a set of
 * font style strings and a font size. Equality and hash cover all four fields, so objects built
 * separately with the same values are equal. The cell, column and row style classes compare their
 * nested setting this way.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class AlignAndFontPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String horizontalString;
    private String verticalString;
    /**
     * Compared with Set.equals, so element order and the Set implementation don't matter: "bold"
     * and "italic" in a HashSet equal the same two strings in a TreeSet.
     */
    private Set<String> fontStyleStringSet;
    private Integer fontSizeInteger;

    public String getHorizontalString() {
        return horizontalString;
    }

    public void setHorizontalString(String horizontalString) {
        this.horizontalString = horizontalString;
    }

    public String getVerticalString() {
        return verticalString;
    }

    public void setVerticalString(String verticalString) {
        this.verticalString = verticalString;
    }

    public Set<String> getFontStyleStringSet() {
        return fontStyleStringSet;
    }

    public void setFontStyleStringSet(Set<String> fontStyleStringSet) {
        this.fontStyleStringSet = fontStyleStringSet;
    }

    public Integer getFontSizeInteger() {
        return fontSizeInteger;
    }

    public void setFontSizeInteger(Integer fontSizeInteger) {
        this.fontSizeInteger = fontSizeInteger;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlignAndFontPojo)) {
            return false;
        }
        AlignAndFontPojo other = (AlignAndFontPojo) o;
        return Objects.equals(horizontalString, other.horizontalString)
                && Objects.equals(verticalString, other.verticalString)
                && Objects.equals(fontStyleStringSet, other.fontStyleStringSet)
                && Objects.equals(fontSizeInteger, other.fontSizeInteger);
    }

    @Override
    public int hashCode() {
        // Matches equals field for field. Because the fields are mutable, changing one after the
        // object becomes a HashSet element or HashMap key leaves it filed under its old hash.
        return Objects.hash(horizontalString, verticalString, fontStyleStringSet, fontSizeInteger);
    }
}
