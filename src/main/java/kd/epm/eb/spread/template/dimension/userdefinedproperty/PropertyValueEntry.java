package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyValueEntry {

    private String number;

    public String getNumber() {
        return number;
    }
}
