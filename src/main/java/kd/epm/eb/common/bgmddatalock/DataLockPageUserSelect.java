package kd.epm.eb.common.bgmddatalock;

public class DataLockPageUserSelect {
    private Object period;
    private Object version;
    private String dataType;
    private Object auditTrail;

    public Object getPeriod() {
        return period;
    }

    public Object getVersion() {
        return version;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getAuditTrail() {
        return auditTrail;
    }
}
