// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

import java.io.Serializable;

public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
