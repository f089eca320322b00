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

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }

    public String getWidthString() {
        return widthString;
    }

    public void setWidthString(String widthString) {
        this.widthString = widthString;
    }

    public void setOpacityString(String opacityString) {
        this.opacityString = opacityString;
    }

    public void setPointerEventsString(String pointerEventsString) {
        this.pointerEventsString = pointerEventsString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }
}
