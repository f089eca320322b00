package kd.epm.eb.common.pojo;

public class StylePojo {
    private String heightString;
    private String widthString;
    private String opacityString;
    private String pointerEventsString;
    private String colorString;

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
}
