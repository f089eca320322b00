/*
 * Starts false; mark may set it either way, and marked reads it back.
 */
package kd.epm.eb.common.pojo;

/**
 * 可在回调中修改的布尔标记
 */
public class BooleanObj {
    private boolean value;

    public void mark(boolean value) {
        this.value = value;
    }

    public boolean marked() {
        return value;
    }
}
