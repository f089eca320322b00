package kd.epm.eb.common.template.style;

import java.io.Serializable;

public class ColumnPojo implements Serializable {

    private static final long serialVersionUID = 1L;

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
}
