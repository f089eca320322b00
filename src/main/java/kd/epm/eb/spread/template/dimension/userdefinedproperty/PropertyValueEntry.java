package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyValueEntry {

    private boolean number;

    public boolean getNumber() {
        return number;
    }
}
