package kd.epm.eb.common.f7;

public class MemberCondition {
    private Long viewIdLong;
    private String number;
    private String viewNumber;
    private boolean prop;
    private Long id;
    private String name;
    private Object range;
    private Object longnumber;
    private boolean variable;

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public String getNumber() {
        return number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public boolean isProp() {
        return prop;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getRange() {
        return range;
    }

    public Object getLongnumber() {
        return longnumber;
    }

    public boolean isVariable() {
        return variable;
    }
}
