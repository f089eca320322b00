// Stand-in for the host platform: the result of an upgrade service.
package kd.bos.service.upgrade;

import java.io.Serializable;

public class UpgradeResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorInfo;

    public UpgradeResult(boolean success, String errorInfo) {
        this.success = success;
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
