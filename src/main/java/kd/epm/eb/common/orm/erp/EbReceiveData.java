/*
 * Holds ten values with a getter for each. The only setter is for origindatanameString. The
 * numeric fields are boxed Longs that read null when unset, so unbox them only after a null check.
 * statusString should be compared with equals.
 */
package kd.epm.eb.common.orm.erp;

public class EbReceiveData {
    private Long origindimensionnidLong;
    private String origindatanumberString;
    private Long originbizidLong;
    private String origindatanameString;
    private String originextString;
    private Long originparentidLong;
    private Long originseqLong;
    private Long originpropidLong;
    private Long todoidLong;
    private String statusString;

    public Long getOrigindimensionnidLong() {
        return origindimensionnidLong;
    }

    public String getOrigindatanumberString() {
        return origindatanumberString;
    }

    public Long getOriginbizidLong() {
        return originbizidLong;
    }

    public String getOrigindatanameString() {
        return origindatanameString;
    }

    public String getOriginextString() {
        return originextString;
    }

    public Long getOriginparentidLong() {
        return originparentidLong;
    }

    public Long getOriginseqLong() {
        return originseqLong;
    }

    public Long getOriginpropidLong() {
        return originpropidLong;
    }

    public Long getTodoidLong() {
        return todoidLong;
    }

    public String getStatusString() {
        return statusString;
    }

    /**
     * The one field a caller can overwrite after the object is made; the other nine keep the
     * values they were made with.
     */
    public void setOrigindatanameString(String origindatanameString) {
        this.origindatanameString = origindatanameString;
    }
}
