/*
 * Bean holding a custom property's id, name, number and display sequence. The number is set only
 * through the three-argument constructor, and dseq stays 0 unless setDseq is called.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

/** A custom property of a dimension used by a template. */
public class PropertyEntry {

    public PropertyEntry() {
    }

    public PropertyEntry(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }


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

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
