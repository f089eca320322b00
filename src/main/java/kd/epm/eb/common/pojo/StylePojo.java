/*
 * Holds seven CSS property values as strings, and getCssString turns those that are set into one
 * inline style string. Values are used verbatim, units included, so a width must be given as
 * "40px", not 40. Setters return this for chaining.
 */
package kd.epm.eb.common.pojo;

public class StylePojo {
    private String heightString;
    private String widthString;
    /**
     * Each value is a plain string; its CSS syntax is not checked.
     */
    private String opacityString;
    private String pointerEventsString;
    private String colorString;
    private String topString;
    private String leftString;

    public String getHeightString() {
        return heightString;
    }

    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getWidthString() {
        return widthString;
    }

    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public StylePojo setOpacityString(String opacityString) {
        this.opacityString = opacityString;
        return this;
    }

    public StylePojo setPointerEventsString(String pointerEventsString) {
        this.pointerEventsString = pointerEventsString;
        return this;
    }

    public StylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }

    public String getTopString() {
        return topString;
    }

    public StylePojo setTopString(String topString) {
        this.topString = topString;
        return this;
    }

    public String getLeftString() {
        return leftString;
    }

    public StylePojo setLeftString(String leftString) {
        this.leftString = leftString;
        return this;
    }

    /** The style as CSS declarations ("width:40px;height:40px;"), the unset ones left out. */
    public String getCssString() {
        StringBuilder css = new StringBuilder();
        // This fixed order (width, height, opacity, pointer-events, color, top, left) sets the
        // output order, whatever order the setters were called in. Each value goes in verbatim,
        // with no escaping and no unit added.
        String[][] declarations = {{"width", widthString}, {"height", heightString}, {"opacity", opacityString},
                {"pointer-events", pointerEventsString}, {"color", colorString},
                {"top", topString}, {"left", leftString}};
        for (String[] declaration : declarations) {
            // Only null values are skipped. Example: width "40px" and color "red" with the rest
            // null give "width:40px;color:red;". With nothing set, nothing is appended and the
            // result has length zero.
            if (declaration[1] != null) {
                css.append(declaration[0]).append(':').append(declaration[1]).append(';');
            }
        }
        return css.toString();
    }
}
