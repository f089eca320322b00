package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyEntry {

    private int dseq;
    private Long id;
    private String name;
    private String number;

    public int getDseq() {
        return dseq;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setDseq(int arg0) {
        this.dseq = arg0;
    }
}
