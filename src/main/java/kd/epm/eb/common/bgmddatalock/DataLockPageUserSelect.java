/*
 * Holds four Long values (period, version, data type and audit trail) that are set once by the
 * constructor and only read through getters afterwards.
 */
package kd.epm.eb.common.bgmddatalock;

public class DataLockPageUserSelect {
    private Long period;
    private Long version;
    private Long dataType;
    private Long auditTrail;


    /**
     * Stores each argument as given, with no null check, so any getter may return null.
     */
    public DataLockPageUserSelect(Long period, Long version, Long dataType, Long auditTrail) {
        this.period = period;
        this.version = version;
        this.dataType = dataType;
        this.auditTrail = auditTrail;
    }

    public Long getPeriod() {
        return period;
    }

    public Long getVersion() {
        return version;
    }

    public Long getDataType() {
        return dataType;
    }

    public Long getAuditTrail() {
        return auditTrail;
    }
}
