package kd.epm.eb.common.template.pojo;

public class TemplatePartPojo {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
