package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyValueEntry {

    private String number;
    private int dseq;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setDseq(int arg0) {
        this.dseq = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }
}
