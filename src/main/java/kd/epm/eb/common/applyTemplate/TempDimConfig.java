/*
 * A plain mutable bean whose ten fields are set and read only through accessors, with no
 * validation. Every identifier, including the dimension and member ids, is held as a string, and
 * var is a primitive boolean that defaults to false.
 */
package kd.epm.eb.common.applyTemplate;

/** A dimension placed on a dataset's template area (kept as JSON in the dataset's cache data). */
public class TempDimConfig {
    private String memberNumber;
    private String dimensionId;
    private String flag;
    /**
     * Member and dimension ids are strings here, not numbers, so anyone who needs them as numeric
     * ids must convert them.
     */
    private String memberId;
    private String name;
    private String dimensionNumber;
    private String sign;
    private String key;
    /**
     * A primitive field, so a value that was never set reads as false rather than null.
     */
    private boolean var;
    private String panel;

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setVar(boolean var) {
        this.var = var;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getName() {
        return name;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getFlag() {
        return flag;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getSign() {
        return sign;
    }

    public boolean isVar() {
        return var;
    }
}
