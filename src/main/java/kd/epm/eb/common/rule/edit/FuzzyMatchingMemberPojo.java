/*
 * Describes one member offered by fuzzy matching through its number, display number, name, view
 * number and view id. The string setters return this for chaining, while setDefalutBoolean returns
 * nothing and so ends a chain.
 */
package kd.epm.eb.common.rule.edit;

public class FuzzyMatchingMemberPojo {
    private String viewNumberString;
    private String nameString;
    private String showNumberString;
    private String numberString;
    private String viewIdString;

    /**
     * Primitive, so it reads false until set.
     */
    private boolean defalutBoolean;
    public FuzzyMatchingMemberPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public FuzzyMatchingMemberPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public FuzzyMatchingMemberPojo setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
        return this;
    }

    public FuzzyMatchingMemberPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public FuzzyMatchingMemberPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    public void setDefalutBoolean(boolean defalutBoolean) {
        this.defalutBoolean = defalutBoolean;
    }
}
