/*
 * Mutable holder of a member's id, number, name, source, sequence (dseq) and property, plus a list
 * of parent entries of the same type, so a set of them can describe a hierarchy; the accessors
 * only store and return values and check nothing.
 */
package kd.epm.eb.cube.dimension.ImportAndExport;

import java.util.List;

public class CustomEntity {
    private long id;
    private String number;
    private String name;
    private int source;
    private int dseq;
    private long property;
    /**
     * The list passed to setParent is kept as given, not copied, and is null until it is set.
     */
    private List<CustomEntity> parent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public void setProperty(long property) {
        this.property = property;
    }

    public List<CustomEntity> getParent() {
        return parent;
    }

    public void setParent(List<CustomEntity> parent) {
        this.parent = parent;
    }
}
