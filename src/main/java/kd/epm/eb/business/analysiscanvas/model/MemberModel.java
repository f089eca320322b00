package kd.epm.eb.business.analysiscanvas.model;

/**
 * A member picked for a report dimension, by number.
 */
public class MemberModel {

    private String num;
    private String name;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
