package kd.epm.eb.common.decompose.entity;

public class AdjustParam {
    private boolean canunsubmit;

    public boolean isCanunsubmit() {
        return canunsubmit;
    }
}
