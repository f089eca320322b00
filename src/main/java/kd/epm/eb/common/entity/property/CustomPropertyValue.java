/*
 * Holds one value of a custom property: its id, number, name, long number, sequence and owning
 * property, all set once by the constructor and read only through getters, since the class has no
 * setters.
 */
package kd.epm.eb.common.entity.property;

public class CustomPropertyValue {
    private String name;
    private String number;
    private Long id;
    private String longNumber;
    private CustomProperty prop;
    private int dseq;

    public CustomPropertyValue(Long id, String number, String name, String longNumber, CustomProperty prop, int dseq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.prop = prop;
        this.dseq = dseq;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public int getDseq() {
        return dseq;
    }
}
