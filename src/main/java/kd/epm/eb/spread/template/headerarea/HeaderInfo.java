package kd.epm.eb.spread.template.headerarea;

/** A header of a row or column of a template: its type ("Dimension", property...) and number. */
public class HeaderInfo implements IHeaderInfo {

    public HeaderInfo() {
    }

    public HeaderInfo(String type, String number) {
        this.type = type;
        this.number = number;
    }


    private Long id;
    private String number;
    private Object refDimension;
    private String type;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Object getRefDimension() {
        return refDimension;
    }

    public String getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
