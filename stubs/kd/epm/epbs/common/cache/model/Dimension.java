// Stand-in for the suite's shared services: a dimension of a model as the suite's pages know it.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String memberModel;

    /** Its id, number and name, the entity of its members and whether the system presets it (the panel needs no id or preset flag). */
    public Dimension(Long id, String number, String name, String memberModel, boolean preset) {
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberModel() {
        return memberModel;
    }
}
