package kd.epm.eb.spread.template.headerarea;

public class HeaderInfo implements IHeaderInfo {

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
}
