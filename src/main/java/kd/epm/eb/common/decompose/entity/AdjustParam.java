/*
 * Wraps one flag, which the constructor sets and isCanunsubmit reads.
 */
package kd.epm.eb.common.decompose.entity;

public class AdjustParam {
    private boolean canunsubmit;

    public AdjustParam(boolean canunsubmit) {
        this.canunsubmit = canunsubmit;
    }

    public boolean isCanunsubmit() {
        return canunsubmit;
    }
}
