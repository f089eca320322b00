/*
 * Holds three fields that only the three-argument constructor sets. There are no setters, and the
 * no-argument constructor leaves every field null.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

/** A dimension that the apply template's rows range over: its id, number and name. */
public class ApplyTemplateDimCfgEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so the id can be null.
     */
    private Long dimId;
    private String dimNumber;
    private String dimName;

    public ApplyTemplateDimCfgEntity() {
    }

    public ApplyTemplateDimCfgEntity(Long dimId, String dimNumber, String dimName) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimName() {
        return dimName;
    }
}
