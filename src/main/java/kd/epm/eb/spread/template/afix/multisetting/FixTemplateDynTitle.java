package kd.epm.eb.spread.template.afix.multisetting;

public class FixTemplateDynTitle {

    private String titleDimension;
    private String titleEndPosition;
    private String titlePrefix;
    private int titleSplitCount;
    private String titleSplitType;
    private String titleStartPosition;
    private String titleSuffix;
    private String titleRange;

    public String getTitleDimension() {
        return titleDimension;
    }

    public String getTitleEndPosition() {
        return titleEndPosition;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    public int getTitleSplitCount() {
        return titleSplitCount;
    }

    public String getTitleSplitType() {
        return titleSplitType;
    }

    public String getTitleStartPosition() {
        return titleStartPosition;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public String getTitleRange() {
        return titleRange;
    }

    public void setTitleDimension(String arg0) {
        this.titleDimension = arg0;
    }

    public void setTitleEndPosition(String arg0) {
        this.titleEndPosition = arg0;
    }

    public void setTitlePrefix(String arg0) {
        this.titlePrefix = arg0;
    }

    public void setTitleRange(String arg0) {
        this.titleRange = arg0;
    }

    public void setTitleSplitCount(int arg0) {
        this.titleSplitCount = arg0;
    }

    public void setTitleSplitType(String arg0) {
        this.titleSplitType = arg0;
    }

    public void setTitleStartPosition(String arg0) {
        this.titleStartPosition = arg0;
    }

    public void setTitleSuffix(String arg0) {
        this.titleSuffix = arg0;
    }
}
