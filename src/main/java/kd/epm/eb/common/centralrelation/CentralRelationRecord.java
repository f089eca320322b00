/*
 * Holds one record for a scheme and an entity: who last modified it and when, a status flag with
 * enable and disable dates, a sequence number, and lists of member conditions grouped by dimension
 * number. All state is set through setters. The boxed ids and the dates stay null until set, while
 * status, entityId and seq default to false and 0.
 */
package kd.epm.eb.common.centralrelation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationRecord {
    private Long schemeId;
    private Long modifier;
    private Date modifyDate;
    private boolean status;
    private Date enableDate;
    private Date disableDate;
    private long entityId;
    private int seq;
    /**
     * A LinkedHashMap keeps dimensions in the order they were first added. Adding a number again
     * replaces its list but keeps its place.
     */
    private Map<String, List<MemberCondition>> centralDimMemberInfo = new LinkedHashMap<>();

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this record.
     */
    public Map<String, List<MemberCondition>> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    /** Sets the members of one central dimension (by its number), replacing those set before. */
    public void addCentralDimMemberInfo(String dimNumber, List<MemberCondition> members) {
        centralDimMemberInfo.put(dimNumber, members);
    }
}
