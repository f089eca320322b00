/*
 * Bean holding a property value's id, name, number and sequence. The id and number are set only
 * through the four-argument constructor, while name and dseq also have setters.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

/** A value of a custom property, as chosen on a template. */
public class PropertyValueEntry {

    private Long id;

    public PropertyValueEntry() {
    }

    public PropertyValueEntry(Long id, String name, String number, int dseq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }


    private String number;
    private int dseq;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setName(String name) {
        this.name = name;
    }
}
