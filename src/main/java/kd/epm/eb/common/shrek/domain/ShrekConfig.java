/*
 * Holds a single boolean option, delOlapMember, which stays false until a caller sets it.
 */
package kd.epm.eb.common.shrek.domain;

public class ShrekConfig {
    private boolean delOlapMember;

    public void setDelOlapMember(boolean delOlapMember) {
        this.delOlapMember = delOlapMember;
    }

    public boolean isDelOlapMember() {
        return delOlapMember;
    }
}
