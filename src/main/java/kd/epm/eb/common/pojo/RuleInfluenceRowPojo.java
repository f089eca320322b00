/*
 * One row of a rule-influence result: a name, a number and a leaf value, all strings, set through
 * chained setters.
 */
package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {
    private String nameString;
    private String numberString;
    /**
     * Held as a String, not a boolean, so whatever text the caller sets is kept as is.
     */
    private String leafString;

    public RuleInfluenceRowPojo setLeafString(String leafString) {
        this.leafString = leafString;
        return this;
    }

    public RuleInfluenceRowPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public RuleInfluenceRowPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getLeafString() {
        return leafString;
    }
}
