package kd.epm.eb.common.template.style;

import java.io.Serializable;

public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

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
}
