/*
 * A serializable holder of one property value: its id, name, number and sequence number dseq. Only
 * dseq can be changed after construction.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
public class PropertyMemObj implements Serializable {

    private static final long serialVersionUID = 1L;
    private int dseq;
    private Long id;
    private String name;
    private String number;


    /**
     * The primitive long is boxed into the Long field, so getId never returns null for an object
     * built this way.
     */
    public PropertyMemObj(long id, String name, String number, int dseq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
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
}
