package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/** What every cached object of a model has: id, number and name. */
public class BaseCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    /** The place among objects of its kind; the ordered kinds (dimensions, members) give theirs. */
    public int getSeq() {
        return 0;
    }

    @Override
    public String toString() {
        return number;
    }
}
