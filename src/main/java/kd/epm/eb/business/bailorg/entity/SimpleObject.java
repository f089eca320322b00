/*
 * A serializable value object pairing a Long id with a name and a number; all three fields are
 * mutable and may be null.
 */
package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;

/**
 * An id with a name and a number.
 */
public class SimpleObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    /**
     * Leaves every field null until the setters fill them.
     */
    public SimpleObject() {
    }

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
