package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

/** A header of a row or column of a template: its type ("Dimension", property...) and number. */
public class HeaderInfo implements IHeaderInfo, Serializable {

    public HeaderInfo() {
    }

    public HeaderInfo(String type, String number) {
        this.type = type;
        this.number = number;
    }


    /** A header of a dimension or property: its id, number, name, type, the dimension it belongs to and its sign. */
    public HeaderInfo(Long id, String number, String name, String type, String refDimension, String sign) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.refDimension = refDimension;
        this.sign = sign;
    }

    private Long id;
    private String name;
    private String sign;
    private String number;
    private String refDimension;
    private String type;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getRefDimension() {
        return refDimension;
    }

    public String getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
