package kd.epm.eb.common.model;

public class Dimension {
    private Object memberModel;
    private Long id;
    private String number;
    private String name;

    public Object getMemberModel() {
        return memberModel;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
