/*
 * Two write flags, validPerm and increment, set only through setters; both stay false unless a
 * caller sets them.
 */
package kd.epm.eb.common.olapdao;

public class OlapWriteOption {
    private boolean validPerm;
    private boolean increment;

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
