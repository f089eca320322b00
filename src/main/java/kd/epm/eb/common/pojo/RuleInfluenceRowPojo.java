package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {
    private String leafString;

    public void setLeafString(String leafString) {
        this.leafString = leafString;
    }
}
