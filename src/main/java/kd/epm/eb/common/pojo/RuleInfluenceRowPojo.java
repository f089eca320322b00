package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {
    private String nameString;
    private String numberString;
    private String leafString;

    public void setLeafString(String leafString) {
        this.leafString = leafString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }
}
