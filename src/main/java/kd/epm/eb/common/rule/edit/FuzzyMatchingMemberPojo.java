package kd.epm.eb.common.rule.edit;

public class FuzzyMatchingMemberPojo {
    private String viewNumberString;
    private String nameString;
    private String showNumberString;
    private String numberString;
    private String viewIdString;

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }
}
