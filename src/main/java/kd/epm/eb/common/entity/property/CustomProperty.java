package kd.epm.eb.common.entity.property;

public class CustomProperty {
    private Long dimId;
    private Long id;
    private String name;
    private String number;
    private int dseq;
    private String type;

    public Long getDimId() {
        return dimId;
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

    public int getDseq() {
        return dseq;
    }

    public String getType() {
        return type;
    }
}
