/*
 * Collects, in insertion order, the ids of the organizations linked to one entity, whose number is
 * fixed while its id can be reset. Setting a non-null default also records that id in the set.
 */
package kd.epm.eb.business.bailorg.pojo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The trusted organizations (bail orgs) of one budget organization of a model, with the default one.
 */
public class BailOrgRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private Long entityId;
    private Long defaultBailId;
    /**
     * The LinkedHashSet keeps first-insertion order and drops duplicates. The getter hands out
     * this live set, so callers add ids to it directly.
     */
    private final Set<Long> bailIds = new LinkedHashSet<>();

    public BailOrgRelation(String entityNumber, Long entityId) {
        this.entityNumber = entityNumber;
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    /**
     * Replacing the default leaves the previous default in the set, and a null default clears only
     * the field.
     */
    public void setDefaultBailId(Long defaultBailId) {
        this.defaultBailId = defaultBailId;
        if (defaultBailId != null) {
            bailIds.add(defaultBailId);
        }
    }

    public Set<Long> getBailIds() {
        return bailIds;
    }
}
