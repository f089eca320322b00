/*
 * Holds a member together with the name and id of its dimension as an immutable serializable
 * value: all five fields are final and set only by the constructor.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/** A member with its dimension: name, number, id, and the dimension's name and id. */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final Long id;
    private final String dimName;
    private final Long dimId;

    /**
     * Arguments come in the order name, number, id, then the dimension's name and id, and none of
     * them is checked for null.
     */
    public MemberInfo(String name, String number, Long id, String dimName, Long dimId) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.dimName = dimName;
        this.dimId = dimId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getDimName() {
        return dimName;
    }

    public Long getDimId() {
        return dimId;
    }
}
