/*
 * Holds one custom property of a dimension as read-only values: its id, number, name, dimension
 * id, an int dseq and a type string.
 */
package kd.epm.eb.common.entity.property;

public class CustomProperty {
    private Long dimId;
    private Long id;
    private String name;
    private String number;
    private int dseq;
    private String type;

    /**
     * Takes number before name, and dimId after them, unlike the field order, so callers must
     * follow this parameter order.
     */
    public CustomProperty(Long id, String number, String name, Long dimId, int dseq, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimId = dimId;
        this.dseq = dseq;
        this.type = type;
    }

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
