/*
 * Pairs a part number with its name; both are given to the constructor and exposed only through
 * getters, so neither changes afterwards.
 */
package kd.epm.eb.common.template.pojo;

public class TemplatePartPojo {
    private String number;
    private String name;


    public TemplatePartPojo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
